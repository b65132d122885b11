package com.tallaren.mango.cloudConnect.proxy;

import java.io.IOException;
import java.util.function.Predicate;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Forwards the requests that the matcher claims to the proxy servlet at servletPath (path and query string kept),
 * before any other filter sees them; every other request goes on down the chain.
 */
public class CloudConnectProxyForwardFilter implements Filter {

    private final Predicate<HttpServletRequest> matcher;
    private final String servletPath;

    public CloudConnectProxyForwardFilter(Predicate<HttpServletRequest> matcher, String servletPath) {
        this.matcher = matcher;
        this.servletPath = servletPath;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        if (matcher.test(req)) {
            String query = req.getQueryString();
            req.getRequestDispatcher(servletPath + req.getRequestURI() + (query != null ? "?" + query : ""))
                    .forward(request, response);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
