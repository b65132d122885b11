/*
 * Registers the REST model for Haystack point locators with the platform's model registry. The
 * type name identifies the model, and createModel and getModelClass both refer to
 * HaystackPointLocatorModel, so lookups by name or by class reach the same model.
 */
package com.tallaren.mango.haystack;

import com.tallaren.mango.rest.v2.HaystackPointLocatorModel;
import com.serotonin.m2m2.module.ModelDefinition;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

public class HaystackPointLocatorModelDefinition extends ModelDefinition {

    /**
     * Type name that tags serialized point locator models of this kind.
     */
    public static final String TYPE_NAME = "PL.HAYSTACK";
    
    /* (non-Javadoc)
     * @see com.serotonin.m2m2.module.ModelDefinition#getModelKey()
     */
    @Override
    public String getModelKey() {
        return "";
    }

    /* (non-Javadoc)
     * @see com.serotonin.m2m2.module.ModelDefinition#getModelTypeName()
     */
    @Override
    public String getModelTypeName() {
        return TYPE_NAME;
    }

    /* (non-Javadoc)
     * @see com.serotonin.m2m2.module.ModelDefinition#createModel()
     */
    @Override
    public AbstractRestModel<?> createModel() {
        // Returns a new instance on each call, so callers never share model state.
        return new HaystackPointLocatorModel();
    }

    /* (non-Javadoc)
     * @see com.serotonin.m2m2.module.ModelDefinition#supportsClass(java.lang.Class)
     */
    @Override
    public boolean supportsClass(Class<?> clazz) {
        // Uses equals rather than isAssignableFrom, so only this exact class matches and a
        // subclass of the model is not reported as supported.
        return HaystackPointLocatorModel.class.equals(clazz);
    }

    /* (non-Javadoc)
     * @see com.serotonin.m2m2.module.ModelDefinition#getModelClass()
     */
    @Override
    public Class<? extends AbstractRestModel<?>> getModelClass() {
        return HaystackPointLocatorModel.class;
    }

}
