/*
 * Writes a BACnet Boolean as a "value" true or false plus its "javaType" tag, and reads it back
 * through BooleanBuilder, so both sides must keep the "value" name.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "javaType", visible = true)
@JsonDeserialize(builder = BooleanBuilder.class)
public abstract class BooleanMixin extends com.serotonin.bacnet4j.type.primitive.Boolean{

	public BooleanMixin(ByteQueue queue) {
		super(queue);
	}

	@Override
	@JsonProperty("value")
	public abstract boolean booleanValue();

}
