/*
 * Builds a bacnet4j WeekNDay from month, weekOfMonth and dayOfWeek JSON properties. Output is
 * tagged with a "javaType" property carrying the Java class name, visible to deserialization.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.type.constructed.WeekNDay;

@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, property="javaType", visible=true, include=JsonTypeInfo.As.PROPERTY)
public class WeekNDayMixin extends WeekNDay{

	@JsonCreator
	public WeekNDayMixin(@JsonProperty("month") Month month, @JsonProperty("weekOfMonth") WeekOfMonth weekOfMonth,
			@JsonProperty("dayOfWeek")DayOfWeek dayOfWeek) {
		super(month, weekOfMonth, dayOfWeek);
	}

	/**
	 * These three overrides are hidden from Jackson, so bytes, description and length are not
	 * written. On an instance of this class they return null or 0 in place of the superclass
	 * values.
	 */
	@JsonIgnore
	@Override
	public byte[] getBytes() {
		return null;
	}
	
	@JsonIgnore
	@Override
	public String getDescription() {
		return null;
	}
	
	@JsonIgnore
	@Override
	public long getLength() {
		return 0;
	}
	
	
}
