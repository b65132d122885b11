/*
 * Keeps one process-wide map of discovery results, reached through the static instance and keyed
 * by BACnetDiscoveryData.getKey.
 */
package com.serotonin.ma.bacnet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BACnetDiscoveryDataManager {

    static public BACnetDiscoveryDataManager instance = new BACnetDiscoveryDataManager();
    
    private final Map<String, BACnetDiscoveryData> dataMap;
    
	private BACnetDiscoveryDataManager(){
		 dataMap = new HashMap<String, BACnetDiscoveryData>();
	}
	
	protected void shutOff() {
		dataMap.clear();
    }
	
	/**
	 * The key is computed at insert time, so an existing entry with the same key is replaced.
	 * Changing the device afterwards does not move the entry to a new key.
	 */
	public void addData(BACnetDiscoveryData data){
		dataMap.put(data.getKey(), data);
	}
	
	public BACnetDiscoveryData getData(String key){
		return dataMap.get(key);		
	}
	
	public void clearAllData(){		
		dataMap.clear();
	}
	
	public List<BACnetDiscoveryData> getAllData(){
		// Returns a new list on each call, in HashMap order, which is unspecified.
		List<BACnetDiscoveryData> allData = new ArrayList<BACnetDiscoveryData>();
		for(String key : dataMap.keySet()){
			allData.add(dataMap.get(key));
		}
		return allData;		
	}
}
