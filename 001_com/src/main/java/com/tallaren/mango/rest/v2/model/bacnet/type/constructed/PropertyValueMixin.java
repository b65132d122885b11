/*
 * Mix-in that lets Jackson build a PropertyValue from "propertyIdentifier", "propertyArrayIndex",
 * "value" and "priority" through the matching four-argument constructor. Unlike the other mix-ins
 * here it adds no "javaType" property, and "value" is typed only as Encodable.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public abstract class PropertyValueMixin extends PropertyValue {

    @JsonCreator
    public PropertyValueMixin(@JsonProperty("propertyIdentifier") PropertyIdentifier propertyIdentifier,
            @JsonProperty("propertyArrayIndex") UnsignedInteger propertyArrayIndex,
            @JsonProperty("value") Encodable value, @JsonProperty("priority") UnsignedInteger priority) {
        super(propertyIdentifier, propertyArrayIndex, value, priority);
    }
}
