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
import com.serotonin.m2m2.web.mvc.rest.RestConfiguration;

/** Stand-in core: Jetty serving /rest/* through Spring MVC and each module servlet at its pattern. */
public class WebServer {
    private Server server;

    /** Starts serving and returns the port. */
    public int start(String host, int port, List<Class<?>> restClasses) throws Exception {
        server = new Server(new InetSocketAddress(host, port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new BasicAuthFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));

        AnnotationConfigWebApplicationContext rest = new AnnotationConfigWebApplicationContext();
        rest.register(RestConfiguration.class, CurrentUserRestController.class);
        if (!restClasses.isEmpty())
            rest.register(restClasses.toArray(new Class<?>[0]));
        ServletHolder restHolder = new ServletHolder("rest", new DispatcherServlet(rest));
        restHolder.setInitOrder(1);
        context.addServlet(restHolder, "/rest/*");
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
