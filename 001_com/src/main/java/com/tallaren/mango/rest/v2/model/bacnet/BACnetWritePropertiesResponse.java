package com.tallaren.mango.rest.v2.model.bacnet;

/**
 * A response for the write properties request
 *
 */
public class BACnetWritePropertiesResponse extends AbstractBACnetResponseModel {

    private boolean success;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

}
