/*
 * Jackson builder that takes the "value" flag in its constructor and turns it into a BACnet
 * Boolean through valueOf when build() is called.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonPOJOBuilder
public class BooleanBuilder {
	private boolean value;

	@JsonCreator
	public BooleanBuilder(@JsonProperty("value")boolean value) {
		this.value = value;
	}

	public com.serotonin.bacnet4j.type.primitive.Boolean build() {
		return com.serotonin.bacnet4j.type.primitive.Boolean.valueOf(value);
	}

}
