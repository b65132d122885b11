package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.constructed.StatusFlags;

public abstract class StatusFlagsMixin extends StatusFlags{


	@JsonCreator
	public StatusFlagsMixin(@JsonProperty("inAlarm") boolean inAlarm,
			@JsonProperty("fault") boolean fault, @JsonProperty("overriden") boolean overriden, @JsonProperty("outOfService") boolean outOfSerivce) {
		super(inAlarm, fault, overriden, outOfSerivce);
	}

}
