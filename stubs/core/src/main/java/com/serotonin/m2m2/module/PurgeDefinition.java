package com.serotonin.m2m2.module;

/** Stand-in core: a module's part of the core's purge of old data. */
abstract public class PurgeDefinition extends ModuleElementDefinition {
    abstract public void execute(long runtime);
}
