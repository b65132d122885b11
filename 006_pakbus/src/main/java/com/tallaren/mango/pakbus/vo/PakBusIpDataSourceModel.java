/*
 * Extends the PakBus REST model with the IP-only settings: the address, the port and the socket
 * timeout. Each is read and written straight through to the wrapped PakBusIpDataSourceVO.
 */
package com.tallaren.mango.pakbus.vo;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;

public class PakBusIpDataSourceModel extends PakBusDataSourceModel<PakBusDataSourceVO<PakBusIpDataSourceVO>>{
	//Typed view of the superclass data
	private PakBusIpDataSourceVO data;
	/**
	 * The no-argument form wraps a new VO with its default settings.
	 */
	public PakBusIpDataSourceModel() {
		super(new PakBusIpDataSourceVO());
		// The cast holds because the object just passed to super is a PakBusIpDataSourceVO.
		this.data = (PakBusIpDataSourceVO) super.data;
	}
	
	public PakBusIpDataSourceModel(PakBusIpDataSourceVO data) {
		super(data);
		this.data = (PakBusIpDataSourceVO) super.data;
	}

	@JsonGetter("inetAddress")
	public String getInetAddress(){
		return data.getInetAddress();
	}
	
	@JsonSetter("inetAddress")
	public void setInetAddress(String inetAddress){
		data.setInetAddress(inetAddress);
	}
	
	@JsonGetter("port")
	public int getPort(){
		return data.getPort();
	}
	
	@JsonSetter("port")
	public void setPort(int port){
		data.setPort(port);
	}
	
	@JsonGetter("socketTimeout")
	public int getSocketTimeout(){
		return data.getSocketTimeout();
	}
	
	@JsonSetter("socketTimeout")
	public void setSocketTimeout(int socketTimeout){
		data.setSocketTimeout(socketTimeout);
	}
	
}
