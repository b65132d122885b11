package com.serotonin.m2m2.module;

import java.util.List;

/**
 * Stand-in core: a permission of a module. Its type name is the system setting that holds the groups granted it;
 * at start-up a missing setting gets the default groups.
 */
abstract public class PermissionDefinition extends ModuleElementDefinition {
    abstract public String getPermissionKey();

    abstract public String getPermissionTypeName();

    /** The groups granted the permission on a new install, or null. */
    abstract public List<String> getDefaultGroups();
}
