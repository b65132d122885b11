/*
 * Maps a bacnet4j Unsigned8 to a JSON "value" number, read by the creator and written from
 * smallValue. It also adds a visible "javaType" property holding the Java class name.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.primitive.Unsigned8;

@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, property="javaType", visible=true, include=JsonTypeInfo.As.PROPERTY)
public abstract class Unsigned8Mixin extends Unsigned8{

	@JsonCreator
	public Unsigned8Mixin(@JsonProperty("value") int value) {
		super(value);
	}
	
	@JsonProperty("value")
	@Override
	public abstract int smallValue();
	
}
