package com.serotonin.m2m2.web.mvc.rest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.SystemInfoDefinition;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.tallaren.mango.util.exception.NotFoundException;

/** Stand-in core: the values of the modules' SystemInfoDefinitions (admin only). */
@RestController
public class SystemInfoRestController {
    @GetMapping("/v2/system-info")
    public Map<String, Object> all() {
        Permissions.ensureHasAdminPermission(Common.getHttpUser());
        Map<String, Object> result = new LinkedHashMap<>();
        for (SystemInfoDefinition<?> def : ModuleRegistry.getDefinitions(SystemInfoDefinition.class))
            result.put(def.getKey(), def.getValue());
        return result;
    }

    @GetMapping("/v2/system-info/{key}")
    public Object get(@PathVariable String key) {
        Permissions.ensureHasAdminPermission(Common.getHttpUser());
        for (SystemInfoDefinition<?> def : ModuleRegistry.getDefinitions(SystemInfoDefinition.class))
            if (def.getKey().equals(key))
                return def.getValue();
        throw new NotFoundException();
    }
}
