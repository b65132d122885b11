package com.tallaren.mango.pakbus.web;

import com.serotonin.m2m2.module.ServletDefinition;

import javax.servlet.http.HttpServlet;

/**
 * Servlet definition for Logger access
 * 
 */
public class PakBusLoggerFileServletDefinition extends ServletDefinition {

    @Override    
    public HttpServlet getServlet(){
	return new PakBusLoggerFileServlet();
    }

    @Override
    public String getUriPattern() {
	// The trailing wildcard delivers the requested filename to the servlet as path info.
	return "/pakbus-files/*";
    }
    
}
