/*
 * Keeps a serial port identifier and line settings for a PakBus network, shows them in JSON
 * through @JsonProperty and turns them into a runtime, a model or a connection description.
 * Defaults are 9600 baud, 8 data bits, 1 stop bit and 0 for parity and both flow controls.
 * validate adds only two checks after the parent's: a port must be given and the baud rate must be
 * positive; data bits, stop bits, parity and flow control are kept as given. Serialization writes
 * a version number and then the seven fields in a fixed order.
 */
package com.tallaren.mango.pakbus.vo;

import com.tallaren.mango.pakbus.rt.PakBusSerialDataSourceRT;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings of a PakBus network reached over a serial port.
 */
public class PakBusSerialDataSourceVO extends PakBusDataSourceVO<PakBusSerialDataSourceVO> {

	@JsonProperty
	private String commPortId;
	@JsonProperty
	private int baudRate = 9600;
	@JsonProperty
	private int flowControlIn = 0;
	@JsonProperty
	private int flowControlOut = 0;
	@JsonProperty
	private int dataBits = 8;
	@JsonProperty
	private int stopBits = 1;
	@JsonProperty
	private int parity = 0;

	public String getCommPortId() {
		return commPortId;
	}

	public void setCommPortId(String commPortId) {
		this.commPortId = commPortId;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public int getFlowControlIn() {
		return flowControlIn;
	}

	public void setFlowControlIn(int flowControlIn) {
		this.flowControlIn = flowControlIn;
	}

	public int getFlowControlOut() {
		return flowControlOut;
	}

	public void setFlowControlOut(int flowControlOut) {
		this.flowControlOut = flowControlOut;
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public int getParity() {
		return parity;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	@Override
	public PakBusSerialDataSourceRT createDataSourceRT() {
		return new PakBusSerialDataSourceRT(this);
	}

	@Override
	public TranslatableMessage getConnectionDescription() {
		// Just the port identifier, null if none was set.
		return new TranslatableMessage("common.default", commPortId);
	}

	@Override
	public PakBusSerialDataSourceModel asModel() {
		return new PakBusSerialDataSourceModel(this);
	}

	@Override
	public void validate(ProcessResult response) {
		super.validate(response);
		// Blank means null, empty or only whitespace.
		if (StringUtils.isBlank(commPortId))
			response.addContextualMessage("commPortId", "validate.required");
		// Zero or negative baud rates are refused; any positive value passes.
		if (baudRate <= 0)
			response.addContextualMessage("baudRate", "validate.greaterThanZero");
	}

	private static final long serialVersionUID = -1;
	private static final int version = 1;

	/**
	 * The order of writes here must match the order of reads in readObject.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(version);
		SerializationHelper.writeSafeUTF(out, commPortId);
		out.writeInt(baudRate);
		out.writeInt(flowControlIn);
		out.writeInt(flowControlOut);
		out.writeInt(dataBits);
		out.writeInt(stopBits);
		out.writeInt(parity);
	}

	private void readObject(ObjectInputStream in) throws IOException {
		int ver = in.readInt();
		// For any other version number none of the seven fields is assigned.
		if (ver == 1) {
			commPortId = SerializationHelper.readSafeUTF(in);
			baudRate = in.readInt();
			flowControlIn = in.readInt();
			flowControlOut = in.readInt();
			dataBits = in.readInt();
			stopBits = in.readInt();
			parity = in.readInt();
		}
	}
}
