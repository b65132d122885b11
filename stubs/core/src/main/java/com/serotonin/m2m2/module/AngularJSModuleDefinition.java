package com.serotonin.m2m2.module;

/** Stand-in core: a script of the core's AngularJS user interface (not rebuilt: only registered). */
abstract public class AngularJSModuleDefinition extends ModuleElementDefinition {
    abstract public String getJavaScriptFilename();
}
