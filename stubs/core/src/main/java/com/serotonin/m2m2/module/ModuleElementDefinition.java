package com.serotonin.m2m2.module;

/** Stand-in core: the base of every definition a module registers. */
abstract public class ModuleElementDefinition {
    private Module module;

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    /** Called first at start-up, before the database opens. */
    public void preInitialize(boolean install, boolean upgrade) {
    }
}
