package com.serotonin.m2m2.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.tallaren.mango.spring.components.TokenAuthenticationService;

/**
 * Stand-in core: HTTP Basic login of the users in the database, or a bearer token of TokenAuthenticationService. Sets Common.getHttpUser() and the security
 * context; bad credentials are refused, and /rest/* needs a login.
 */
public class BasicAuthFilter implements Filter {
    public static final BCryptPasswordEncoder ENCODER = new BCryptPasswordEncoder();

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        User user = null;
        String header = request.getHeader("Authorization");
        String bearer = bearerToken(request);
        if (bearer != null) {
            user = Common.getBean(TokenAuthenticationService.class).verify(bearer);
            if (user == null) {
                unauthorized(response);
                return;
            }
        } else if (header != null && header.startsWith("Basic ")) {
            String[] parts = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
                    .split(":", 2);
            user = UserDao.instance.getUser(parts[0]);
            if (user == null || user.isDisabled() || parts.length < 2 || !ENCODER.matches(parts[1], user.getPassword())) {
                unauthorized(response);
                return;
            }
        } else if (request.getRequestURI().startsWith("/rest/")) {
            unauthorized(response);
            return;
        }
        Common.setHttpUser(user);
        if (user != null)
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null,
                    user.getPermissionsSet().stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList())));
        try {
            chain.doFilter(req, res);
        } catch (PermissionException e) {
            // a module servlet refused the user: answered as the core answers a missing permission
            if (user == null)
                unauthorized(response);
            else
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        e.getTranslatableMessage().translate(Common.getTranslations()));
        } finally {
            Common.setHttpUser(null);
            SecurityContextHolder.clearContext();
        }
    }

    /** The token of an "Authorization: Bearer" header (it wins over a Basic one), or null. */
    private static String bearerToken(HttpServletRequest request) {
        for (Enumeration<String> e = request.getHeaders("Authorization"); e != null && e.hasMoreElements();) {
            String header = e.nextElement();
            if (header.startsWith("Bearer "))
                return header.substring(7).trim();
        }
        return null;
    }

    private static void unauthorized(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"platform\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
