/*
 * Maps a bacnet4j Unsigned16 to a JSON "value" number, read by the creator and written from
 * smallValue. It also adds a visible "javaType" property holding the Java class name.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.primitive.Unsigned16;

@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, property="javaType", visible=true, include=JsonTypeInfo.As.PROPERTY)
public abstract class Unsigned16Mixin extends Unsigned16{

	@JsonCreator
	public Unsigned16Mixin(@JsonProperty("value") int value) {
		super(value);
	}
	
	@JsonProperty("value")
	@Override
	public abstract int smallValue();
	
}
