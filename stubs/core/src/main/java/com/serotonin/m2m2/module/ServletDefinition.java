package com.serotonin.m2m2.module;

import javax.servlet.http.HttpServlet;

/** Stand-in core: a module servlet served at its URI pattern. */
abstract public class ServletDefinition extends ModuleElementDefinition {
    abstract public HttpServlet getServlet();

    abstract public String getUriPattern();
}
