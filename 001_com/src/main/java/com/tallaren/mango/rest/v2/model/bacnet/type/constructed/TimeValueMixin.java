/*
 * Binds the JSON properties "time" and "value" to the TimeValue constructor and tags instances
 * with their class name under "javaType".
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.constructed.TimeValue;
import com.serotonin.bacnet4j.type.primitive.Primitive;
import com.serotonin.bacnet4j.type.primitive.Time;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "javaType", visible = true)
public abstract class TimeValueMixin extends TimeValue {
	/**
	 * Both arguments are matched by property name, so their order in the JSON does not matter.
	 */
	public TimeValueMixin(@JsonProperty("time") Time time, @JsonProperty("value") Primitive value) {
		super(time, value);
	}
}
