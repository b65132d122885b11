/*
 * Builds a log status from "logDisabled", "bufferPurged" and "logInterrupted" booleans and keeps
 * the raw boolean array getter out of JSON.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.constructed.LogStatus;

public abstract class LogStatusMixin extends LogStatus {

	@JsonCreator
	public LogStatusMixin(@JsonProperty("logDisabled")boolean logDisabled,
			@JsonProperty("bufferPurged")boolean bufferPurged,
			@JsonProperty("logInterrupted")boolean logInterrupted) {
		super(logDisabled, bufferPurged, logInterrupted);
	}

	@JsonIgnore
	public boolean[] getValue() {return null;}

}
