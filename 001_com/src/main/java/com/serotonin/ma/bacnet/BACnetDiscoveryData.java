/*
 * Groups one discovered remote device with its object beans. Null beans are skipped, and equal
 * beans collapse into one in the HashSet.
 */
package com.serotonin.ma.bacnet;

import com.serotonin.bacnet4j.RemoteDevice;

import java.util.HashSet;
import java.util.Set;

public class BACnetDiscoveryData {
	
	RemoteDevice device;
	Set<BACnetObjectBean> beans;
	
	public BACnetDiscoveryData(RemoteDevice d){
		device = d;
		beans = new HashSet<BACnetObjectBean>();
	}
	
	/**
	 * Device 1234 on network 5 gives the key 1234-5.
	 */
	public String getKey(){
		return device.getInstanceNumber() + "-" + device.getAddress().getNetworkNumber().toString();
	}
	
	public void setDevice(RemoteDevice d){		
		device = d;		
	}
	
	
	public void addBean(BACnetObjectBean bean){
		if(bean != null)
			beans.add(bean);		
	}
	
	
	

}
