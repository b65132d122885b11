package com.tallaren.mango.rest.v2.model.bacnet;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BACnetReadPropertiesResponse extends AbstractBACnetResponseModel {


    private List<DeviceObjectsPropertiesValues> devices;

    //TODO Mango - Should we add BDT's of foreign bbmds, or should this be more part of the config?

    /**
     * @return the devices
     */
    public List<DeviceObjectsPropertiesValues> getDevices() {
        return devices;
    }


    /**
     * @param devices the devices to set
     */
    public void setDevices(List<DeviceObjectsPropertiesValues> devices) {
        this.devices = devices;
    }


    /**
     * Update the response with a property value, adding the device if it is not present yet
     */
    public void update(int deviceId, ObjectIdentifier oid, PropertyIdentifier pid, UnsignedInteger pin, Encodable value) {

        DeviceObjectsPropertiesValues device = null;

        // Devices are matched by remote device number and only the first match is updated, so one
        // number maps to one entry when all additions go through here.
        if(this.devices != null) {
            for(DeviceObjectsPropertiesValues d : this.devices) {
                if(d.getRemoteDeviceNumber() == deviceId) {
                    device = d;
                    break;
                }
            }
        }else {
            // A CopyOnWriteArrayList, so readers iterating the list never see
            // ConcurrentModificationException while devices are added.
            this.devices = new CopyOnWriteArrayList<>();
        }

        if(device == null) {
            device = new DeviceObjectsPropertiesValues();
            this.devices.add(device);

            device.setRemoteDeviceNumber(deviceId);
        }

        device.update(oid, pid, pin, value);
    }
}
