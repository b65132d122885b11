/*
 * Exposes a BACnet data source VO as a JSON model for the REST layer. Each annotated getter or
 * setter reads or writes the wrapped VO held in data, so JSON property names map onto VO fields.
 * The poll period is the one property that is reshaped rather than copied.
 */
package com.serotonin.ma.bacnet;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource.AbstractDataSourceModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriod;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriodType;

public abstract class BACnetDataSourceModel<T extends BACnetDataSourceVO<?>> extends AbstractDataSourceModel<T> {

	public BACnetDataSourceModel(T data) {
		super(data);
	}

	/**
	 * Joins the VO's separate period count and period type into one TimePeriod. The stored type
	 * code goes through TimePeriodType.convertTo, and setPollPeriod reverses it with convertFrom.
	 */
	@JsonGetter("pollPeriod")
	public TimePeriod getPollPeriod() {
		return new TimePeriod(this.data.getUpdatePeriods(),
				TimePeriodType.convertTo(this.data.getUpdatePeriodType()));
	}
	
	/**
	 * Splits the incoming period back into a count and a type code. A null pollPeriod throws
	 * NullPointerException before the VO is changed.
	 */
	@JsonSetter("pollPeriod")
	public void setPollPeriod(TimePeriod pollPeriod) {
		this.data.setUpdatePeriods(pollPeriod.getPeriods());
		this.data.setUpdatePeriodType(TimePeriodType.convertFrom(pollPeriod.getType()));
	}
	
	@JsonGetter("localDeviceConfig")
	public String getLocalDeviceConfig() {
		return this.data.getLocalDeviceConfig();
	}

    @JsonSetter("localDeviceConfig")
	public void setLocalDeviceConfig(String localDeviceConfig) {
		this.data.setLocalDeviceConfig(localDeviceConfig);
	}

    @JsonGetter("covSubscriptionTimeoutMinutes")
	public int getCovSubscriptionTimeoutMinutes() {
		return this.data.getCovSubscriptionTimeoutMinutes();
	}

    @JsonSetter("covSubscriptionTimeoutMinutes")
	public void setCovSubscriptionTimeoutMinutes(int covSubscriptionTimeoutMinutes) {
		this.data.setCovSubscriptionTimeoutMinutes(covSubscriptionTimeoutMinutes);
	}
}
