package com.serotonin.m2m2.module;

import com.serotonin.m2m2.web.dwr.ModuleDwr;

/** Stand-in core: a DWR class that a module registers (served at /dwr/ClassSimpleName/method). */
abstract public class DwrDefinition extends ModuleElementDefinition {
    abstract public Class<? extends ModuleDwr> getDwrClass();
}
