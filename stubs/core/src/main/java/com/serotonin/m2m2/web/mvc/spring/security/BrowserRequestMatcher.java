package com.serotonin.m2m2.web.mvc.spring.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;

/** Stand-in core: a request from a browser page (it accepts HTML and is no script's XMLHttpRequest). */
public class BrowserRequestMatcher implements RequestMatcher {
    public static final BrowserRequestMatcher INSTANCE = new BrowserRequestMatcher();

    @Override
    public boolean matches(HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        return accept != null && accept.contains("text/html")
                && !"XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
    }
}
