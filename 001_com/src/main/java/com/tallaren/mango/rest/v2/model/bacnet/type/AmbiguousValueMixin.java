/*
 * Jackson mix-in for AmbiguousValue that sends deserialization through AmbiguousValueBuilder and
 * tags JSON with the class name under javaType.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.serotonin.bacnet4j.type.AmbiguousValue;

@JsonDeserialize(builder = AmbiguousValueBuilder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "javaType", visible=true)
public abstract class AmbiguousValueMixin extends AmbiguousValue {

    /**
     * The data name matches both the builder's withData and the serializer's output field.
     */
    public AmbiguousValueMixin(@JsonProperty("data") byte[] data) {
        super(data);
    }
}
