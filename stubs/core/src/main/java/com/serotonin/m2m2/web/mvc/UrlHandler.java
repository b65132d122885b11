package com.serotonin.m2m2.web.mvc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Stand-in core: fills the model of a page of the core's user interface. */
public interface UrlHandler {
    void handleRequest(HttpServletRequest request, HttpServletResponse response, Map<String, Object> model)
            throws Exception;
}
