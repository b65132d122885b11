package com.serotonin.m2m2.module;

/**
 * Stand-in core: a module's runtime part. Main initializes these by ascending priority after the database and the
 * configuration import, and terminates them in reverse order.
 */
abstract public class RuntimeManagerDefinition extends ModuleElementDefinition {
    abstract public int getInitializationPriority();

    /** @param safe true where the core starts in safe mode (it never does here) */
    abstract public void initialize(boolean safe);

    abstract public void terminate();
}
