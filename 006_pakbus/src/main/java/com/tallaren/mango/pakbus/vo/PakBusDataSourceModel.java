/*
 * Exposes a PakBus data source VO to the REST layer through Jackson, reading and writing the VO's
 * fields directly under fixed JSON names. The two poll periods are stored in the VO as a count
 * plus an integer period-type code. Here they appear as TimePeriod objects, converted with
 * TimePeriodType.convertTo on read and convertFrom on write.
 */
package com.tallaren.mango.pakbus.vo;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.tallaren.mango.pakbus.DataloggerConfiguration;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource.AbstractDataSourceModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriod;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriodType;

import java.util.List;

public class PakBusDataSourceModel<T extends PakBusDataSourceVO<?>> extends AbstractDataSourceModel<T>{

	/**
	 * Refers to the same object that is passed to the superclass, kept with the PakBus type so the
	 * PakBus accessors can be reached.
	 */
	protected PakBusDataSourceVO<?> data;
	
	public PakBusDataSourceModel(T data) {
		super(data);
		this.data = data;
	}

	@JsonGetter("pollPeriod")
	public TimePeriod getPollPeriod( ) {
		// With the VO defaults of 5 and the MINUTES code, this yields a TimePeriod of 5 in the
		// matching REST period type.
		return new TimePeriod(data.getUpdatePeriods(), TimePeriodType.convertTo(data.getUpdatePeriodType()));
	}
	
	@JsonSetter("pollPeriod")
	public void setPollPeriod(TimePeriod pollPeriod) {
		data.setUpdatePeriods(pollPeriod.getPeriods());
		data.setUpdatePeriodType(TimePeriodType.convertFrom(pollPeriod.getType()));
	}
	
	@JsonGetter("quantize")
	public boolean isQuantize() {
		return data.isQuantize();
	}

	@JsonSetter("quantize")
	public void setQuantize(boolean quantize) {
		data.setQuantize(quantize);
	}
	
	@JsonGetter("nodeAddress")
	public short getNodeAddress() {
		return data.getNodeAddress();
	}

	@JsonSetter("nodeAddress")
	public void setNodeAddress(short address) {
		data.setNodeAddress(address);
	}
	
	@JsonGetter("dataloggers")
	public List<DataloggerConfiguration> getDataloggers() {
		// Returns the VO's own list, so changes made to it change the VO.
		return data.getDataloggers();
	}
	
	@JsonSetter("dataloggers")
	public void setDataloggers(List<DataloggerConfiguration> dataloggers) {
		// Replaces the VO's list reference with the given list.
		data.setDataloggers(dataloggers);
	}
	
	@JsonGetter("networkPollPeriod")
	public TimePeriod getNetworkPollPeriod() {
		return new TimePeriod(data.getNetworkPollPeriods(), TimePeriodType.convertTo(data.getNetworkPollPeriodType()));
	}
	
	@JsonSetter("networkPollPeriod")
	public void setNetworkPollPeriod(TimePeriod pollPeriod) {
		// The count and the type are written separately, so after this call both come from the
		// same TimePeriod.
		data.setNetworkPollPeriods(pollPeriod.getPeriods());
		data.setNetworkPollPeriodType(TimePeriodType.convertFrom(pollPeriod.getType()));
	}
}
