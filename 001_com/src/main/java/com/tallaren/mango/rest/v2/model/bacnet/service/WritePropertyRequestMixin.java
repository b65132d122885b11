/*
 * Jackson mix-in for bacnet4j's WritePropertyRequest. It writes the concrete class name into a
 * javaType property and lets Jackson see fields of any visibility. It also marks the five-argument
 * constructor as the creator, so JSON properties map to constructor arguments by name.
 */
package com.tallaren.mango.rest.v2.model.bacnet.service;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

/**
 * visible=true keeps javaType available to the deserializer after it chooses the class, not
 * consumed and dropped.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "javaType", visible = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class WritePropertyRequestMixin extends WritePropertyRequest {

    public WritePropertyRequestMixin(@JsonProperty("objectIdentifier") ObjectIdentifier objectIdentifier,
            @JsonProperty("propertyIdentifier") PropertyIdentifier propertyIdentifier,
            @JsonProperty("propertyArrayIndex") UnsignedInteger propertyArrayIndex,
            @JsonProperty("propertyValue") Encodable propertyValue,
            @JsonProperty("priority") UnsignedInteger priority) {
        super(objectIdentifier, propertyIdentifier, propertyArrayIndex, propertyValue, priority);
    }

    /**
     * Binds the getter explicitly to the same objectIdentifier name used by the constructor
     * argument.
     */
    @JsonProperty("objectIdentifier")
    public abstract ObjectIdentifier getObjectIdentifier();
}
