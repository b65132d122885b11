/*
 * Jackson mix-in for PropertyReference: its constructor annotations bind "propertyIdentifier" and
 * "propertyArrayIndex" to the superclass constructor with the same signature, and "javaType" names
 * the concrete class. A missing "propertyArrayIndex" reaches the constructor as null.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

@JsonTypeInfo(property = "javaType", use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, visible = true)
public abstract class PropertyReferenceMixin extends PropertyReference {

    @JsonCreator
    public PropertyReferenceMixin(@JsonProperty("propertyIdentifier") PropertyIdentifier propertyIdentifier,
            @JsonProperty("propertyArrayIndex") UnsignedInteger propertyArrayIndex) {
        super(propertyIdentifier, propertyArrayIndex);
    }
}
