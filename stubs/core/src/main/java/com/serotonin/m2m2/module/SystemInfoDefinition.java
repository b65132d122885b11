package com.serotonin.m2m2.module;

/** Stand-in core: a value of the system information (served at /rest/v2/system-info). */
abstract public class SystemInfoDefinition<T> extends ModuleElementDefinition {
    abstract public String getKey();

    abstract public T getValue();

    abstract public String getDescriptionKey();
}
