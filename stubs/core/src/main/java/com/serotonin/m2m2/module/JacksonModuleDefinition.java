package com.serotonin.m2m2.module;

import com.fasterxml.jackson.databind.module.SimpleModule;

/** Stand-in core: a Jackson module that a module adds to one of the core's object mappers. */
abstract public class JacksonModuleDefinition extends ModuleElementDefinition {
    public enum ObjectMapperSource {
        REST
    }

    abstract public SimpleModule getJacksonModule();

    abstract public ObjectMapperSource getSourceMapperType();
}
