/*
 * Contract a servlet consults before serving a request: process returns true when it has already
 * written the response and handling must stop.
 */
package com.tallaren.mango.haystack.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;

public interface HaystackAuthenticationScheme {

    public boolean process(HttpServletRequest req, HttpServletResponse res) throws AccessDeniedException;
}
