package com.serotonin.m2m2.module;

import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.UrlHandler;

/** Stand-in core: a page of the core's user interface (not rebuilt: the mapping is only registered). */
abstract public class UriMappingDefinition extends ModuleElementDefinition {
    public enum Permission {
        ANONYMOUS, USER, DATA_SOURCE, ADMINISTRATOR, CUSTOM
    }

    abstract public Permission getPermission();

    /** Decides access where the permission is CUSTOM. */
    public boolean hasCustomPermission(User user) {
        return false;
    }

    abstract public String getPath();

    abstract public UrlHandler getHandler();

    abstract public String getJspPath();
}
