/*
 * Maps an ExcelReportTimeSeries to and from JSON, turning the VO's numeric type ids into string
 * codes or enums and back. Date range, relative date and period types go through code tables, and
 * rollup goes through RollupEnum. The two stored rollup period fields are joined into one
 * TimePeriod object. Point and event entries are wrapped in PointRangeModel and EventRangeModel on
 * read and unwrapped with getData() on write, and writes append to the VO's lists.
 */
package com.tallaren.mango.rest.v1.excelreports.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.tallaren.mango.excelreports.vo.EventRange;
import com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries;
import com.tallaren.mango.excelreports.vo.PointRange;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.RollupEnum;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriod;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriodType;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for serializing/deserializing report time series
 *
 */
public class TimeSeriesModel extends AbstractRestModel<ExcelReportTimeSeries> {

	public TimeSeriesModel() {
		super(new ExcelReportTimeSeries());
	}

	public TimeSeriesModel(ExcelReportTimeSeries data) {
		super(data);
	}

	@JsonGetter("name")
	public String getName() {
		return this.data.getName();
	}

	@JsonSetter("name")
	public void setName(String name) {
		this.data.setName(name);
	}

	@JsonGetter("dateRangeType")
	public String getDateRangeType() {
		// The stored id is looked up in DATE_RANGE_TYPES to give its code. The setter does the
		// reverse with getId.
		return ExcelReportTimeSeries.DATE_RANGE_TYPES.getCode(this.data.getDateRangeType());
	}

	@JsonSetter("dateRangeType")
	public void setDateRangeType(String typeCode) {
		this.data.setDateRangeType(ExcelReportTimeSeries.DATE_RANGE_TYPES.getId(typeCode));
	}

	@JsonGetter("relativeDateType")
	public String getRelativeDateType() {
		return ExcelReportTimeSeries.DATE_RELATIVE_TYPES.getCode(this.data.getRelativeDateType());
	}

	@JsonSetter("relativeDateType")
	public void setRelativeDateType(String typeCode) {
		this.data.setRelativeDateType(ExcelReportTimeSeries.DATE_RELATIVE_TYPES.getId(typeCode));
	}

	@JsonGetter("startTimestamp")
	public long getStartTimestamp() {
		return this.data.getStartTimestamp();
	}

	@JsonSetter("startTimestamp")
	public void setStartTimestamp(long timestamp) {
		this.data.setStartTimestamp(timestamp);
	}

	@JsonGetter("finishTimestamp")
	public long getFinishTimestamp() {
		return this.data.getFinishTimestamp();
	}

	@JsonSetter("finishTimestamp")
	public void setFinishTimestamp(long timestamp) {
		this.data.setFinishTimestamp(timestamp);
	}

	@JsonGetter("rollup")
	public RollupEnum getRollup() {
		// The stored rollup id is converted to its RollupEnum value, and the setter stores
		// rollup.getId(), so both directions go through the same id.
		return RollupEnum.convertTo(this.data.getRollup());
	}

	@JsonSetter("rollup")
	public void setRollup(RollupEnum rollup) {
		this.data.setRollup(rollup.getId());
	}

	@JsonGetter("rollupPeriod")
	public TimePeriod getRollupPeriodType() {
		// Two VO fields make one JSON object. For example, a stored count of 15 and a stored
		// period type id become a TimePeriod holding 15 and the TimePeriodType converted from that
		// id.
		return new TimePeriod(data.getRollupPeriods(), TimePeriodType.convertTo(data.getRollupPeriodType()));
	}

	@JsonSetter("rollupPeriod")
	public void setRollupPeriod(TimePeriod period) {
		// The setter splits the object again, storing the count and the id converted back from the
		// type. Both fields are written together.
		data.setRollupPeriods(period.getPeriods());
		data.setRollupPeriodType(TimePeriodType.convertFrom(period.getType()));
	}

	@JsonGetter("periodCount")
	public int getPeriodCount() {
		return this.data.getPeriodCount();
	}

	@JsonSetter("periodCount")
	public void setPeriodCount(int count) {
		this.data.setPeriodCount(count);
	}

	@JsonGetter("periodType")
	public String getPeriodType() {
		// The period type uses the application-wide Common.TIME_PERIOD_CODES table, not the time
		// series' own tables.
		return Common.TIME_PERIOD_CODES.getCode(this.data.getPeriodType());
	}

	@JsonSetter("periodType")
	public void setPeriodType(String typeCode) {
		this.data.setPeriodType(Common.TIME_PERIOD_CODES.getId(typeCode));
	}

	@JsonGetter("namedRange")
	public String getNamedRange() {
		return this.data.getNamedRange();
	}

	@JsonSetter("namedRange")
	public void setNamedRange(String namedRange) {
		this.data.setNamedRange(namedRange);
	}

	@JsonGetter("points")
	public List<PointRangeModel> getPoints() {
		// A null points list on the VO comes out as null, not as an empty list.
		if (this.data.getPoints() != null) {
			List<PointRangeModel> models = new ArrayList<>();
			for (PointRange point : this.data.getPoints()) {
				models.add(new PointRangeModel(point));
			}
			return models;
		}
		return null;
	}

	@JsonSetter("points")
	public void setPoints(List<PointRangeModel> models) {
		// Incoming points are added after any already present. The VO's list is created only when
		// it is null.
		if (this.data.getPoints() == null) {
			this.data.setPoints(new ArrayList<>());
		}

		for (PointRangeModel model : models) {
			this.data.getPoints().add(model.getData());
		}
	}

	@JsonGetter("events")
	public List<EventRangeModel> getEvents() {
		if (this.data.getEvents() != null) {
			List<EventRangeModel> models = new ArrayList<>();
			for (EventRange event : this.data.getEvents()) {
				models.add(new EventRangeModel(event));
			}
			return models;
		}
		return null;
	}

	@JsonSetter("events")
	public void setEvents(List<EventRangeModel> models) {
		if (this.data.getEvents() == null) {
			this.data.setEvents(new ArrayList<>());
		}

		for (EventRangeModel model : models) {
			this.data.getEvents().add(model.getData());
		}
	}
}
