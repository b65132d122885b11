package com.serotonin.m2m2.web.mvc.rest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.User;

/** Stand-in core: the logged-in user, as the core's user interface reads it after a login. */
@RestController
public class CurrentUserRestController {
    @GetMapping("/v2/users/current")
    public Map<String, Object> current() {
        User user = Common.getHttpUser();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", user.getId());
        result.put("username", user.getUsername());
        result.put("email", user.getEmail());
        result.put("permissions", user.getPermissions());
        result.put("admin", user.isAdmin());
        return result;
    }
}
