package com.serotonin.m2m2.module;

import org.eclipse.jetty.servlet.ServletContextHandler;

/** Stand-in core: a module's changes to the web context, called while the web server builds it, before it starts. */
abstract public class ContextConfigurerDefinition extends ModuleElementDefinition {
    abstract public void configureContext(ServletContextHandler context);
}
