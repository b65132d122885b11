/*
 * Shares initialized BACnet LocalDevice instances among users by keeping one reference-counted
 * entry per network identifier derived from a config. getLocalDevice creates and initializes the
 * device on first use, optionally registers it as a foreign device, and raises the count.
 * releaseLocalDevice lowers the count and terminates and drops the device at zero. All map access
 * happens while holding the map's own monitor. Each get must be paired with exactly one release
 * that passes the same listener.
 */
package com.serotonin.ma.bacnet.device;

import com.serotonin.ShouldNeverHappenException;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.event.DeviceEventListener;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.npdu.NetworkIdentifier;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalDeviceFactory {
	private static final Log LOG = LogFactory.getLog(LocalDeviceFactory.class);
	/**
	 * Keyed by network identifier; guarded by synchronizing on this map.
	 */
	private static final Map<NetworkIdentifier, LocalDeviceCount> localDevices = new HashMap<>();
	
    public static LocalDevice getLocalDevice(LocalDeviceConfig c, DeviceEventListener listener) throws Exception {
    	synchronized(localDevices) {
	    	// Configs that yield equal identifiers share one device, so for a later caller the
	    	// other settings in its config, such as device id, are ignored.
	    	NetworkIdentifier id = c.createNetworkIdentifier();
	        LocalDeviceCount localDeviceCount = localDevices.get(id);
	        
	        LocalDevice localDevice;
	        if(localDeviceCount == null) {
	        	localDevice = c.createLocalDevice();
	            try {
					// If initialization or the cast fails, the half-built device is terminated and
					// the exception rethrown, so nothing is registered.
					localDevice.initialize();
					
					// Register as a foreign device, if required.
		            if (c.getType() == LocalDeviceConfig.Type.ip && !StringUtils.isEmpty(c.getForeignBBMDAddress())) {
		                IpNetwork network = (IpNetwork) localDevice.getNetwork();
		                try {
		                	network.registerAsForeignDevice(new InetSocketAddress(c.getForeignBBMDAddress(), c.getForeignBBMDPort()), c.getForeignBBMDTimeToLive());
		                }
		                catch (BACnetException e) {
		                	// A failed foreign registration is only logged; the device is still
		                	// kept and returned.
		                	LOG.error("Failed to register as foreign device with exception: " + e.getMessage(), e);
		                }
		            }
				} catch (Exception e) {
					localDevice.terminate();
					throw e;
				}
	            
	            // The key must equal the device's own identifier, because releaseLocalDevice looks
	            // the entry up by the device's identifier.
	            if(!id.equals(localDevice.getNetworkIdentifier())) {
	            	localDevice.terminate();
	        		throw new ShouldNeverHappenException("Network IDs don't match: " + localDevice.getNetworkIdentifier().toString() + " and " + id.toString());
	            }
	            
	            localDeviceCount = new LocalDeviceCount(localDevice);
	            localDevices.put(id, localDeviceCount);
	        }else {
	        	localDevice = localDeviceCount.getLocalDevice();
	        }
	         
	    	// Raised for both new and reused devices, so the first caller leaves the count at 1.
	    	localDeviceCount.getCount().incrementAndGet();
        	
	    	if(listener != null) {
				localDevice.getEventHandler().addListener(listener);
        	}
	    	
	    	return localDevice;
    	}
    }
    
	/**
	 * Two gets then two releases take the count from 2 to 1, which keeps the device, then from 1
	 * to 0, which removes and terminates it. A release after termination finds no entry and
	 * throws. A null device is ignored.
	 */
	public static void releaseLocalDevice(LocalDevice localDevice, DeviceEventListener listener) {
		if(localDevice != null) {
			synchronized(localDevices) {
				if(listener != null) {
					localDevice.getEventHandler().removeListener(listener);
				}

				LocalDeviceCount deviceCount = localDevices.get(localDevice.getNetworkIdentifier());
				if(deviceCount == null) {
					throw new ShouldNeverHappenException("Couldn't find BACnet local device: " + localDevice.toString());
				}
				
				int count = deviceCount.getCount().decrementAndGet();
				if(count <= 0) {
					localDevices.remove(localDevice.getNetworkIdentifier());
					localDevice.terminate();
				}
			}
		}
	}

	static class LocalDeviceCount {
		private final LocalDevice localDevice;
		/**
		 * Starts at 0 and is raised by getLocalDevice right after construction.
		 */
		private final AtomicInteger count = new AtomicInteger(0);
		
		public LocalDeviceCount(LocalDevice localDevice){
			this.localDevice = localDevice;
		}
		
		public LocalDevice getLocalDevice() {
			return localDevice;
		}
		public AtomicInteger getCount() {
			return count;
		}
	}
}
