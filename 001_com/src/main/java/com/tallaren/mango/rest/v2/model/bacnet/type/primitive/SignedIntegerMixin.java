/*
 * Binds a bacnet4j SignedInteger to one JSON "value" number. The creator reads it, and longValue
 * supplies it when writing.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;

public abstract class SignedIntegerMixin extends SignedInteger{

	@JsonCreator
	public SignedIntegerMixin(@JsonProperty("value") long value) {
		super(value);
	}
	
	@JsonProperty("value")
	@Override
	public abstract long longValue();
	
	
}
