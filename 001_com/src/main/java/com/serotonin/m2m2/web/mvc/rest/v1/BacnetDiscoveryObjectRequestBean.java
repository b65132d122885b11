package com.serotonin.m2m2.web.mvc.rest.v1;

public class BacnetDiscoveryObjectRequestBean {
	private int remoteDeviceId;
	private int networkNumber;
	private String mac;
	
	/**
	 * @return the remoteDeviceId
	 */
	public int getRemoteDeviceId() {
		return remoteDeviceId;
	}
	/**
	 * @param remoteDeviceId the remoteDeviceId to set
	 */
	public void setRemoteDeviceId(int remoteDeviceId) {
		this.remoteDeviceId = remoteDeviceId;
	}
	/**
	 * @return the networkNumber
	 */
	public int getNetworkNumber() {
		return networkNumber;
	}
	/**
	 * @param networkNumber the networkNumber to set
	 */
	public void setNetworkNumber(int networkNumber) {
		this.networkNumber = networkNumber;
	}
	/**
	 * @return the mac
	 */
	public String getMac() {
		return mac;
	}
	/**
	 * @param mac the mac to set
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}
	
	
}
