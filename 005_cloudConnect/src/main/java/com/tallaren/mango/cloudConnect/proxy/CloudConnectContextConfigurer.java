/*
 * Registers the cloud connect proxy with the web context, but only when a runtime manager and a
 * proxy are available. A filter on every incoming request sends hosts accepted by
 * CloudConnectProxy.matches to SERVLET_PATH, so they skip normal handling. A context listener
 * later adds the proxy servlet at that path. It then maps the Spring Security filter chain to
 * FORWARD dispatches of that servlet, so forwarded proxy requests still pass authentication.
 */
package com.tallaren.mango.cloudConnect.proxy;

import com.tallaren.mango.cloudConnect.CloudConnectManager;
import com.tallaren.mango.cloudConnect.CloudConnectRuntimeManager;
import com.serotonin.m2m2.module.ContextConfigurerDefinition;

import java.util.EnumSet;
import java.util.Optional;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class CloudConnectContextConfigurer extends ContextConfigurerDefinition{

	public static final String SERVLET_NAME = "cloudConnectProxy";
	/**
	 * Prefix that matched requests are forwarded under. CloudConnectProxy strips this prefix again
	 * in rewriteTargetUrl, so both must use this same value.
	 */
	public static final String SERVLET_PATH = "/cloud-connect-proxy";

	@Override
	public void configureContext(ServletContextHandler context) {
		//Add forward filter for proxied requests so that they are not subjected to Spring
		ContextHandler.Context servletContext = context.getServletContext();
		Optional<CloudConnectManager> optionalManager = CloudConnectRuntimeManager.manager();
		// With no runtime manager here, or no proxy from it below, nothing is registered and proxy
		// hostnames are handled like any other request.
		if(!optionalManager.isPresent()) {
			return;
		}

		CloudConnectManager manager = optionalManager.get();
		Optional<CloudConnectProxy> optionalServlet = manager.getProxy();

		if(!optionalServlet.isPresent()) {
			return;
		}
		CloudConnectProxy servlet = optionalServlet.get();

		// The filter receives the proxy's matches method, which also stores the subdomain GUID on
		// the request; the servlet later requires that attribute.
		FilterRegistration.Dynamic reverseProxyRegistration = servletContext.addFilter(
				"cloudConnectProxyForward", new CloudConnectProxyForwardFilter(servlet::matches, SERVLET_PATH));
		reverseProxyRegistration.setAsyncSupported(true);
		// Mapped for REQUEST dispatch only, so the forward it issues does not pass through it
		// again; false places it ahead of filters declared in the deployment descriptor.
		reverseProxyRegistration.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, new String[] {"/*"});

		//Add a servlet context listener so we can add the servlet
		context.addEventListener(new ServletContextListener() {
			@Override
			public void contextInitialized(ServletContextEvent sce) {
				//Add cloud connect proxy servlet to context
				ServletContext context = sce.getServletContext();
				ServletRegistration.Dynamic registration = context.addServlet(SERVLET_NAME, servlet);
				registration.setAsyncSupported(true);
				// This mapping covers the paths the forward filter builds under SERVLET_PATH.
				registration.addMapping(SERVLET_PATH + "/*");
				// Jetty's proxy servlet reads these in milliseconds: a 90 s idle timeout and a 120
				// s total timeout for each proxied exchange.
				registration.setInitParameter("idleTimeout", "90000");
				registration.setInitParameter("timeout", "120000");

				//Map the Spring Security filter chain to forwarded proxy requests
				FilterRegistration springSecurityFilterRegistration = context.getFilterRegistrations().get("springSecurityFilterChain");
				// Needs a filter already registered as springSecurityFilterChain when this
				// listener runs, otherwise get returns null and this call throws.
				springSecurityFilterRegistration.addMappingForServletNames(EnumSet.of(DispatcherType.FORWARD), false, new String[] {SERVLET_NAME});
			}
			@Override
			public void contextDestroyed(ServletContextEvent sce) {
			}
		});
	}
}
