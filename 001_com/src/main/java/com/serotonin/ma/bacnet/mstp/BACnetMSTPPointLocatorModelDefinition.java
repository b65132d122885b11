/*
 * Registers the BACnet MSTP point locator REST model with the module framework. It maps the type
 * name PL.BACNET_MSTP to BACnetMSTPPointLocatorModel and creates blank instances of it.
 */
package com.serotonin.ma.bacnet.mstp;

import com.serotonin.m2m2.module.ModelDefinition;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

public class BACnetMSTPPointLocatorModelDefinition extends ModelDefinition {
    public static final  String TYPE_NAME = "PL.BACNET_MSTP";
    
    @Override
    public String getModelKey() {
        return "";
    }
    
    @Override
    public String getModelTypeName() {
        return TYPE_NAME;
    }

    @Override
    public AbstractRestModel<?> createModel() {
        return new BACnetMSTPPointLocatorModel();
    }

    @Override
    public boolean supportsClass(Class<?> clazz) {
        // Exact class match only, so subclasses of the model are not claimed here.
        return BACnetMSTPPointLocatorModel.class.equals(clazz);
    }

    @Override
    public Class<? extends AbstractRestModel<?>> getModelClass() {
        return BACnetMSTPPointLocatorModel.class;
    }
}
