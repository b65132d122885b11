/*
 * Maps a BACnet Real to and from a single "value" float: the constructor reads it, floatValue() is
 * the getter named "value", and a "javaType" tag is added.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.primitive.Real;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "javaType", visible = true)
public abstract class RealMixin extends Real{
	@JsonCreator
	public RealMixin(@JsonProperty("value") float value) {
		super(value);
	}

	@Override
	@JsonProperty("value")
	public float floatValue() {
		return 0;
	}
}
