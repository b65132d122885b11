/*
 * Registers the REST model for PakBus point locators under the type name "PL.PAKBUS" and builds
 * new instances of it on request.
 */
package com.tallaren.mango.pakbus;

import com.tallaren.mango.pakbus.vo.PakBusPointLocatorModel;
import com.serotonin.m2m2.module.ModelDefinition;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

public class PakBusPointLocatorModelDefinition extends ModelDefinition {

    public static final String TYPE_NAME = "PL.PAKBUS";

    @Override
    public String getModelKey() {
        // An empty key is returned, so this definition is found by its type name.
        return "";
    }

    @Override
    public String getModelTypeName() {
        return TYPE_NAME;
    }

    @Override
    public AbstractRestModel<?> createModel() {
        return new PakBusPointLocatorModel();
    }

    @Override
    public boolean supportsClass(Class<?> clazz) {
        // Matches only that exact class, so a subclass of the model is not supported.
        return PakBusPointLocatorModel.class.equals(clazz);
    }

    @Override
    public Class<? extends AbstractRestModel<?>> getModelClass() {
        return PakBusPointLocatorModel.class;
    }
}
