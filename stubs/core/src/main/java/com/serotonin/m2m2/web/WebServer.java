package com.serotonin.m2m2.web;

import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.ContextConfigurerDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.web.mvc.rest.CurrentUserRestController;
import com.serotonin.m2m2.web.dwr.DwrServlet;
import com.serotonin.m2m2.web.dwr.EditSelectionServlet;
import com.serotonin.m2m2.web.mvc.rest.RestConfiguration;
import com.serotonin.m2m2.web.mvc.rest.FileStoreRestController;
import com.serotonin.m2m2.web.mvc.rest.SystemInfoRestController;
import com.serotonin.m2m2.web.mvc.rest.SystemSettingsRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.DataSourceRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.PublisherRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.RestExceptionHandler;
import com.serotonin.m2m2.web.mvc.rest.v1.RuntimeRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.csv.DataPointCsvRestController;

/**
 * Stand-in core: Jetty serving /rest/* through Spring MVC (with the websocket handlers), the DWR stand-in at /dwr/*,
 * the edit selections and each module servlet at its pattern, behind the security filter "springSecurityFilterChain"
 * (the login filter); the modules' ContextConfigurerDefinitions change the context before it starts. Events
 * published on the runtime context reach the REST context's listeners too.
 */
public class WebServer {
    public static final String SECURITY_FILTER_NAME = "springSecurityFilterChain";
    private Server server;

    /** Starts serving and returns the port. */
    public int start(String host, int port, List<Class<?>> restClasses) throws Exception {
        server = new Server(new InetSocketAddress(host, port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        FilterHolder security = new FilterHolder(
                new FilterChainProxy(new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE, new BasicAuthFilter())));
        security.setName(SECURITY_FILTER_NAME);
        security.setAsyncSupported(true);
        context.addFilter(security, "/*", EnumSet.of(DispatcherType.REQUEST));

        AnnotationConfigWebApplicationContext rest = new AnnotationConfigWebApplicationContext();
        rest.setParent(Common.getRuntimeContext());
        RestConfiguration.registerModules();
        rest.register(RestConfiguration.class, CurrentUserRestController.class, RestExceptionHandler.class,
                DataSourceRestController.class, PublisherRestController.class, RuntimeRestController.class,
                SystemSettingsRestController.class, DataPointCsvRestController.class, SystemInfoRestController.class,
                FileStoreRestController.class);
        if (!restClasses.isEmpty())
            rest.register(restClasses.toArray(new Class<?>[0]));
        ServletHolder restHolder = new ServletHolder("rest", new DispatcherServlet(rest));
        restHolder.setInitOrder(1);
        restHolder.setAsyncSupported(true);
        restHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(restHolder, "/rest/*");
        context.addServlet(new ServletHolder(new DwrServlet()), "/dwr/*");
        context.addServlet(new ServletHolder(new EditSelectionServlet()), "/data_source_edit.shtm");
        context.addServlet(new ServletHolder(new EditSelectionServlet()), "/publisher_edit.shtm");
        for (ServletDefinition def : ModuleRegistry.getDefinitions(ServletDefinition.class)) {
            context.addServlet(new ServletHolder(def.getServlet()), def.getUriPattern());
            System.out.println("Servlet " + def.getUriPattern() + " of module " + def.getModule().getName());
        }
        for (ContextConfigurerDefinition def : ModuleRegistry.getDefinitions(ContextConfigurerDefinition.class))
            def.configureContext(context);
        server.setHandler(context);
        server.start();
        ApplicationEventMulticaster restListeners = rest.getBean(
                AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME, ApplicationEventMulticaster.class);
        Common.getRuntimeContext().addApplicationListener(event -> {
            if (!(event instanceof ApplicationContextEvent))
                restListeners.multicastEvent(event);
        });
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        if (server != null)
            server.stop();
    }
}
