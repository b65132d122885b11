/*
 * Exposes the serial settings of a PakBus data source (comm port, baud rate, flow control, data
 * bits, stop bits, parity) as JSON properties, passing each straight to a
 * PakBusSerialDataSourceVO. It keeps its own typed reference to the same VO the superclass wraps,
 * so each accessor can use the serial-specific methods without a cast.
 */
package com.tallaren.mango.pakbus.vo;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;

public class PakBusSerialDataSourceModel extends PakBusDataSourceModel<PakBusDataSourceVO<PakBusSerialDataSourceVO>>{

	/**
	 * Shadows the superclass's `data`; both constructors point it at the same object, so changes
	 * through either reference are seen by the other.
	 */
	private PakBusSerialDataSourceVO data;
	
	public PakBusSerialDataSourceModel() {
		super(new PakBusSerialDataSourceVO());
		// Reads back the VO the superclass now holds and narrows it, so this field and super.data
		// are one object.
		this.data = (PakBusSerialDataSourceVO) super.data;
	}
	public PakBusSerialDataSourceModel(PakBusSerialDataSourceVO vo) {
		super(vo);
		this.data = vo;
	}
	
	@JsonGetter("commPort")
	public String getCommPortId() {
		return data.getCommPortId();
	}
	/**
	 * The JSON name "commPort" differs from the Java property name commPortId.
	 */
	@JsonSetter("commPort")
	public void setCommPortId(String id) {
		data.setCommPortId(id);
	}
	
	@JsonGetter("baudRate")
	public int getBaudRate() {
		return data.getBaudRate();
	}
	@JsonSetter("baudRate")
	public void setBaudRate(int rate) {
		data.setBaudRate(rate);
	}
	
	@JsonGetter("flowControlIn")
	public int getFlowControlIn() {
		return data.getFlowControlIn();
	}
	@JsonSetter("flowControlIn")
	public void setFlowControlIn(int state) {
		data.setFlowControlIn(state);
	}
	
	@JsonGetter("flowControlOut")
	public int getFlowControlOut() {
		return data.getFlowControlOut();
	}
	@JsonSetter("flowControlOut")
	public void setFlowControlOut(int state) {
		data.setFlowControlOut(state);
	}
	
	@JsonGetter("dataBits")
	public int getDataBits() {
		return data.getDataBits();
	}
	@JsonSetter("dataBits")
	public void setDataBits(int bits) {
		data.setDataBits(bits);
	}
	
	@JsonGetter("stopBits")
	public int getStopBits() {
		return data.getStopBits();
	}
	@JsonSetter("stopBits")
	public void setStopBits(int bits) {
		data.setStopBits(bits);
	}
	
	@JsonGetter("parity")
	public int getParity() {
		return data.getParity();
	}
	@JsonSetter("parity")
	public void setParity(int state) {
		data.setParity(state);
	}
}
