/*
 * Keeps the TCP address, port and socket timeout of a PakBus network, shows them in JSON through
 * @JsonProperty and turns them into a runtime, a model or a connection description. validate adds
 * its own checks after the parent's. Serialization writes a version number and then the three
 * fields, and reading assigns them only for version 1.
 */
package com.tallaren.mango.pakbus.vo;

import com.tallaren.mango.pakbus.rt.PakBusIpDataSourceRT;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings of a PakBus network reached over TCP (PakBus/TCP, port 6785 by default).
 */
public class PakBusIpDataSourceVO extends PakBusDataSourceVO<PakBusIpDataSourceVO> {

	@JsonProperty
	private String inetAddress;
	@JsonProperty
	private int port = 6785;
	@JsonProperty
	private int socketTimeout = 5000;

	public String getInetAddress() {
		return inetAddress;
	}

	public void setInetAddress(String inetAddress) {
		this.inetAddress = inetAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	@Override
	public PakBusIpDataSourceRT createDataSourceRT() {
		return new PakBusIpDataSourceRT(this);
	}

	@Override
	public TranslatableMessage getConnectionDescription() {
		return new TranslatableMessage("common.default", inetAddress + ":" + port);
	}

	@Override
	public PakBusIpDataSourceModel asModel() {
		return new PakBusIpDataSourceModel(this);
	}

	@Override
	public void validate(ProcessResult response) {
		super.validate(response);
		if (StringUtils.isBlank(inetAddress))
			response.addContextualMessage("inetAddress", "validate.required");
		// Accepts 1 to 65535 (0xffff): 0 or 65536 is refused.
		if (port <= 0 || port > 0xffff)
			response.addContextualMessage("port", "validate.invalidValue");
		// Zero or negative timeouts are refused.
		if (socketTimeout <= 0)
			response.addContextualMessage("socketTimeout", "validate.greaterThanZero");
	}

	private static final long serialVersionUID = -1;
	private static final int version = 1;

	/**
	 * The order of writes here must match the order of reads in readObject.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(version);
		SerializationHelper.writeSafeUTF(out, inetAddress);
		out.writeInt(port);
		out.writeInt(socketTimeout);
	}

	private void readObject(ObjectInputStream in) throws IOException {
		int ver = in.readInt();
		// For any other version number none of the three fields is assigned.
		if (ver == 1) {
			inetAddress = SerializationHelper.readSafeUTF(in);
			port = in.readInt();
			socketTimeout = in.readInt();
		}
	}
}
