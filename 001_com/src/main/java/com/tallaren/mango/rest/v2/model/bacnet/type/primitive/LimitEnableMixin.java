/*
 * Builds a limit-enable value from "lowLimitEnable" and "highLimitEnable" booleans and keeps the
 * raw boolean array getter out of JSON.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.constructed.LimitEnable;

public abstract class LimitEnableMixin extends LimitEnable {

	@JsonCreator
	public LimitEnableMixin(@JsonProperty("lowLimitEnable")boolean lowLimitEnable,
			@JsonProperty("highLimitEnable")boolean highLimitEnable) {
		super(lowLimitEnable, highLimitEnable);
	}

	@JsonIgnore
	public boolean[] getValue() {return null;}

}
