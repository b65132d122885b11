/*
 * Maps a BACnet Double to and from a single "value" number: the constructor reads it,
 * doubleValue() writes it, and a "javaType" tag is added.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "javaType", visible = true)
public abstract class DoubleMixin extends com.serotonin.bacnet4j.type.primitive.Double {

		@JsonCreator
		public DoubleMixin(@JsonProperty("value")double value) {
			super(value);
		}

	@JsonProperty(value="value")
	public abstract double doubleValue();
}
