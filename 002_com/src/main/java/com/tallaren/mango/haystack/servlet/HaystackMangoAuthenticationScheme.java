/*
 * Relies on the platform's existing HTTP session instead of a handshake. It checks the current
 * user with the permission helper, writes nothing to the response and returns false, so the
 * servlet goes on to serve the request unless that check throws.
 */
package com.tallaren.mango.haystack.servlet;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;

public class HaystackMangoAuthenticationScheme implements HaystackAuthenticationScheme {

    @Override
    public boolean process(HttpServletRequest req, HttpServletResponse res) throws AccessDeniedException {
        User user = Common.getHttpUser();
        Permissions.ensureValidPermissionHolder(user);
        return false;
    }

}
