/*
 * Registers the BACnet IP point locator REST model with the module framework. It ties the type
 * name PL.BACNET_IP to BACnetIPPointLocatorModel and builds blank instances of that model.
 */
package com.serotonin.ma.bacnet.ip;

import com.serotonin.m2m2.module.ModelDefinition;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

public class BACnetIPPointLocatorModelDefinition extends ModelDefinition {
    public static final  String TYPE_NAME = "PL.BACNET_IP";
    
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
        return new BACnetIPPointLocatorModel();
    }

    @Override
    public boolean supportsClass(Class<?> clazz) {
        // Uses equals rather than isAssignableFrom, so subclasses of the model are not claimed by
        // this definition.
        return BACnetIPPointLocatorModel.class.equals(clazz);
    }

    @Override
    public Class<? extends AbstractRestModel<?>> getModelClass() {
        return BACnetIPPointLocatorModel.class;
    }
}
