/*
 * Builds event transition bits from three named booleans and hides the raw boolean array getter so
 * the array is not written as a "value" property.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.constructed.EventTransitionBits;

public class EventTransitionBitsMixin extends EventTransitionBits {

	@JsonCreator
	public EventTransitionBitsMixin(@JsonProperty("toOffnormal")boolean toOffnormal,
			@JsonProperty("toFault")boolean toFault,
			@JsonProperty("toNormal")boolean toNormal) {
		super(toOffnormal, toFault, toNormal);
	}

	@JsonIgnore
	public boolean[] getValue() {return null;}

}
