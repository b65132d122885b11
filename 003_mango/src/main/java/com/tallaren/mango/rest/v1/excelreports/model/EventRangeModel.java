/*
 * Wraps an EventRange so that Jackson reads and writes its alarm level and named range as the JSON
 * properties "level" and "namedRange". Each accessor reads or writes the wrapped object directly.
 * TimeSeriesModel builds one of these for each event entry of a time series.
 */
package com.tallaren.mango.rest.v1.excelreports.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.tallaren.mango.excelreports.vo.EventRange;
import com.serotonin.m2m2.rt.event.AlarmLevels;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

public class EventRangeModel  extends AbstractRestModel<EventRange> {

	public EventRangeModel() {
		super(new EventRange());
	}

	public EventRangeModel(EventRange data) {
		super(data);
	}

	@JsonGetter("level")
	public AlarmLevels getLevel() {
		return data.getLevel();
	}

	@JsonSetter("level")
	public void setLevel(AlarmLevels level) {
		data.setLevel(level);
	}

	@JsonGetter("namedRange")
	public String getNamedRange() {
		return data.getNamedRange();
	}

	@JsonSetter("namedRange")
	public void setNamedRange(String namedRange) {
		data.setNamedRange(namedRange);
	}
}
