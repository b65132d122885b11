/*
 * Creates a bacnet4j StatusFlags from four JSON booleans, passed in order to the superclass. The
 * third flag is read from the key "overriden", so clients must send exactly that key.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.constructed.StatusFlags;

public abstract class StatusFlagsMixin extends StatusFlags{


	@JsonCreator
	public StatusFlagsMixin(@JsonProperty("inAlarm") boolean inAlarm,
			@JsonProperty("fault") boolean fault, @JsonProperty("overriden") boolean overridden, @JsonProperty("outOfService") boolean outOfService) {
		super(inAlarm, fault, overridden, outOfService);
	}

}
