/*
 * Mix-in that lets Jackson build a DeviceObjectPropertyReference from "objectIdentifier",
 * "propertyIdentifier", "propertyArrayIndex" and "deviceIdentifier" through the four-argument
 * superclass constructor, with "javaType" naming the class.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.constructed.DeviceObjectPropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

@JsonTypeInfo(property = "javaType", use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, visible = true)
public abstract class DeviceObjectPropertyReferenceMixin extends DeviceObjectPropertyReference {

    /**
     * Jackson applies these annotations to the target's constructor with the same parameter types,
     * so the order and types here must match that constructor. By Jackson's default, a property
     * missing from the JSON is passed in as null.
     */
    @JsonCreator
    public DeviceObjectPropertyReferenceMixin(@JsonProperty("objectIdentifier") ObjectIdentifier objectIdentifier,
            @JsonProperty("propertyIdentifier") PropertyIdentifier propertyIdentifier,
            @JsonProperty("propertyArrayIndex")UnsignedInteger propertyArrayIndex,
            @JsonProperty("deviceIdentifier") ObjectIdentifier deviceIdentifier) {
        super(objectIdentifier, propertyIdentifier, propertyArrayIndex, deviceIdentifier);
    }
}
