/*
 * Maps a bacnet4j UnsignedInteger to a JSON "value" number, read as a long by the creator and
 * written from longValue. It also adds a visible "javaType" class-name property.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, property="javaType", visible=true, include=JsonTypeInfo.As.PROPERTY)
public abstract class UnsignedIntegerMixin extends UnsignedInteger{

	@JsonCreator
	public UnsignedIntegerMixin(@JsonProperty("value") long value) {
		super(value);
	}
	
	@JsonProperty("value")
	@Override
	public abstract long longValue();
	
	
}
