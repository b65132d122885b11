/*
 * Creates a bit string from a JSON boolean array under "value", one array element per bit.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.primitive.BitString;

public class BitStringMixin extends BitString{

	@JsonCreator
	public BitStringMixin(@JsonProperty("value") boolean[] value) {
		super(value);
	}
}
