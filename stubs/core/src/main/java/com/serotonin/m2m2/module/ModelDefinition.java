package com.serotonin.m2m2.module;

import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

/** Stand-in core: a REST model type that a module registers, found by its type name ("modelType"). */
abstract public class ModelDefinition extends ModuleElementDefinition {
    abstract public String getModelKey();

    abstract public String getModelTypeName();

    abstract public AbstractRestModel<?> createModel();

    abstract public boolean supportsClass(Class<?> clazz);

    abstract public Class<? extends AbstractRestModel<?>> getModelClass();
}
