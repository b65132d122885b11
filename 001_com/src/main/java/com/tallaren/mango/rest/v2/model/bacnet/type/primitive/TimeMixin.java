/*
 * Lets Jackson build a bacnet4j Time from JSON. The constructor passes hour, minute, second and
 * hundredth to Time, and the class name travels in a visible "javaType" property.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.primitive.Time;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "javaType", visible = true)
public abstract class TimeMixin extends Time {
	@JsonCreator
	public TimeMixin(@JsonProperty("hour") int hour, @JsonProperty("minute") int minute,
			@JsonProperty("second") int second, @JsonProperty("hundredth") int hundredth) {
		super(hour, minute, second, hundredth);
	}
}
