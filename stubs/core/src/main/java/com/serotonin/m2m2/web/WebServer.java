package com.serotonin.m2m2.web;

import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.web.mvc.rest.CurrentUserRestController;
import com.serotonin.m2m2.web.dwr.DwrServlet;
import com.serotonin.m2m2.web.dwr.EditSelectionServlet;
import com.serotonin.m2m2.web.mvc.rest.RestConfiguration;
import com.serotonin.m2m2.web.mvc.rest.v1.DataSourceRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.PublisherRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.RestExceptionHandler;
import com.serotonin.m2m2.web.mvc.rest.v1.RuntimeRestController;

/**
 * Stand-in core: Jetty serving /rest/* through Spring MVC, the DWR stand-in at /dwr/*, the edit selections and
 * each module servlet at its pattern.
 */
public class WebServer {
    private Server server;

    /** Starts serving and returns the port. */
    public int start(String host, int port, List<Class<?>> restClasses) throws Exception {
        server = new Server(new InetSocketAddress(host, port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new BasicAuthFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));

        AnnotationConfigWebApplicationContext rest = new AnnotationConfigWebApplicationContext();
        RestConfiguration.registerModules();
        rest.register(RestConfiguration.class, CurrentUserRestController.class, RestExceptionHandler.class,
                DataSourceRestController.class, PublisherRestController.class, RuntimeRestController.class);
        if (!restClasses.isEmpty())
            rest.register(restClasses.toArray(new Class<?>[0]));
        ServletHolder restHolder = new ServletHolder("rest", new DispatcherServlet(rest));
        restHolder.setInitOrder(1);
        context.addServlet(restHolder, "/rest/*");
        context.addServlet(new ServletHolder(new DwrServlet()), "/dwr/*");
        context.addServlet(new ServletHolder(new EditSelectionServlet()), "/data_source_edit.shtm");
        context.addServlet(new ServletHolder(new EditSelectionServlet()), "/publisher_edit.shtm");
        for (ServletDefinition def : ModuleRegistry.getDefinitions(ServletDefinition.class)) {
            context.addServlet(new ServletHolder(def.getServlet()), def.getUriPattern());
            System.out.println("Servlet " + def.getUriPattern() + " of module " + def.getModule().getName());
        }
        server.setHandler(context);
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        if (server != null)
            server.stop();
    }
}
