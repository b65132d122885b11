/*
 * Base for BACnet REST request bodies; Jackson builds the concrete subclass named by the JSON
 * "type" property. validate() gathers every problem into one ProcessResult: it checks the shared
 * config and timeout, then lets the subclass add its own checks through validateImpl. It throws
 * once at the end, so the client sees all errors together. countWork lets callers size a request
 * by the items it asks for.
 */
package com.tallaren.mango.rest.v2.model.bacnet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;
import com.serotonin.m2m2.i18n.ProcessResult;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
    // READ_PROPERTIES and WRITE_PROPERTIES are the only mapped "type" values.
    @JsonSubTypes.Type(value = BACnetReadPropertiesRequest.class, name = "READ_PROPERTIES"),
    @JsonSubTypes.Type(value = BACnetWritePropertiesRequest.class, name = "WRITE_PROPERTIES")
})
public abstract class AbstractBACnetRequestModel {

    protected LocalDeviceConfigModel config;
    // Must be zero or more; validate records a message for negatives.
    protected int remoteInstanceTimeout;

    /**
     * @return the config
     */
    public LocalDeviceConfigModel getConfig() {
        return config;
    }



    /**
     * @param config the config to set
     */
    public void setConfig(LocalDeviceConfigModel config) {
        this.config = config;
    }



    /**
     * @return the remoteInstanceTimeout
     */
    public int getRemoteInstanceTimeout() {
        return remoteInstanceTimeout;
    }



    /**
     * @param remoteInstanceTimeout the remoteInstanceTimeout to set
     */
    public void setRemoteInstanceTimeout(int remoteInstanceTimeout) {
        this.remoteInstanceTimeout = remoteInstanceTimeout;
    }


    // Called by validate after the base checks. It should add messages to response, not throw, so
    // they join the same report.
    public abstract void validateImpl(ProcessResult response);

    /**
     * Used to count the number of items in request
     */
    public abstract int countWork();

    public void validate() throws ValidationFailedRestException {
        ProcessResult response = new ProcessResult();

        if(config == null) {
            response.addContextualMessage("config", "validate.required");
        }else {
            // The config adds its own messages to the same result; a null config gets only the
            // "required" message.
            this.config.validate(response);
        }

        if(remoteInstanceTimeout < 0) {
            response.addContextualMessage("remoteInstanceTimeout", "validate.cannotBeNegative");
        }

        // Runs even when the base checks already failed, so subclass errors are reported in the
        // same response.
        validateImpl(response);

        if(response.getHasMessages()) {
            throw new ValidationFailedRestException(response);
        }
    }
}
