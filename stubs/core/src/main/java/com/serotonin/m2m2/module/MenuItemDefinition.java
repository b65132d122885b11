package com.serotonin.m2m2.module;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Stand-in core: a menu entry of the core's user interface (not rebuilt: the entry is only registered). */
abstract public class MenuItemDefinition extends ModuleElementDefinition {
    public enum Visibility {
        ANONYMOUS, USER, DATA_SOURCE, ADMINISTRATOR
    }

    abstract public Visibility getVisibility();

    abstract public String getTextKey(HttpServletRequest request, HttpServletResponse response);

    abstract public String getImage(HttpServletRequest request, HttpServletResponse response);

    abstract public String getHref(HttpServletRequest request, HttpServletResponse response);

    public boolean isVisible(HttpServletRequest request, HttpServletResponse response) {
        return true;
    }
}
