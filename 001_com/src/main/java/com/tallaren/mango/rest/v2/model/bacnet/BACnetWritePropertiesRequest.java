/*
 * Write request body, a list of DeviceObjectsPropertiesValues entries. validateImpl flags a null
 * list and otherwise lets each entry validate itself into the shared result. countWork sums
 * property entries over every device's objects and skips null lists.
 */
package com.tallaren.mango.rest.v2.model.bacnet;

import com.serotonin.m2m2.i18n.ProcessResult;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

public class BACnetWritePropertiesRequest extends AbstractBACnetRequestModel {

    private List<DeviceObjectsPropertiesValues> devices;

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

    @Override
    public void validateImpl(ProcessResult response) {
        if(devices == null) {
            response.addContextualMessage("devices", "validate.invalidValue");
        }else {
            for(DeviceObjectsPropertiesValues ref : devices) {
                ref.validate(response);
            }
        }
    }

    @Override
    public int countWork() {
        // A null list gives 0. For example, objects holding 2 and 4 properties give 6, and a
        // device with null objects adds nothing.
        if(devices == null) return 0;
        MutableInt count = new MutableInt();
        devices.stream().forEach(device ->{

            if(device.getObjects() != null) {
                device.getObjects().stream().forEach(object -> {

                    if(object.getProperties() != null) {
                        count.add(object.getProperties().size());
                    }
                });
            }
        });
        return count.getValue();
    }
}
