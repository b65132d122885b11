/*
 * Read request body: a list of remote devices, each listing object identifiers and the property
 * references to read from them. Validation walks this tree and records every null or negative
 * field rather than stopping at the first. countWork sums the property references across all
 * devices. getDeviceObjectPropertyReferences flattens the tree into the library's
 * DeviceObjectPropertyReferences and expects input that has already passed validate.
 */
package com.tallaren.mango.rest.v2.model.bacnet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;
import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.util.DeviceObjectPropertyReferences;
import com.serotonin.m2m2.i18n.ProcessResult;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

public class BACnetReadPropertiesRequest extends AbstractBACnetRequestModel {


    /**
     * Null until set; validateImpl reports a null list as an invalid value.
     */
    private List<DeviceObjectsProperties> devices;

    //TODO Mango - Should we add BDT's of foreign bbmds, or should this be more part of the config?

    /**
     * @return the devices
     */
    public List<DeviceObjectsProperties> getDevices() {
        return devices;
    }


    /**
     * @param devices the devices to set
     */
    public void setDevices(List<DeviceObjectsProperties> devices) {
        this.devices = devices;
    }

    @Override
    public int countWork() {
        // With no device list there is nothing to read, so the count is zero.
        if(devices == null) return 0;
        // MutableInt is used because the lambdas below cannot assign a local variable.
        MutableInt count = new MutableInt();
        devices.stream().forEach(device ->{
            // Null objects or properties lists count as zero. For example, one device with objects
            // holding 3 and 2 references plus one device with null objects gives 5.
            if(device.objects != null) {
                device.objects.stream().forEach(object -> {
                    if(object.properties != null) {
                        count.add(object.properties.size());
                    }
                });
            }
        });
        return count.getValue();
    }

    /**
     * Keeps this derived view out of the JSON produced from the request.
     */
    @JsonIgnore
    public DeviceObjectPropertyReferences getDeviceObjectPropertyReferences() {
        DeviceObjectPropertyReferences refs = new DeviceObjectPropertyReferences();

        // Expects a non-null devices list, which validate requires.
        for(DeviceObjectsProperties device : this.devices) {

            // A device with no objects list adds nothing.
            if(device.getObjects() == null) continue;

            for(ObjectPropertyReferences object : device.getObjects()) {
                for(PropertyReference property : object.properties) {
                    // With no array index the whole property is requested. An index such as 3 goes
                    // through addIndex, which asks only for element 3.
                    if(property.getPropertyArrayIndex() == null) {
                        refs.add(device.getRemoteDeviceNumber(), object.getOid(), property.getPropertyIdentifier());
                    }else {
                        refs.addIndex(device.getRemoteDeviceNumber(), object.getOid(), property.getPropertyIdentifier(), property.getPropertyArrayIndex());
                    }
                }
            }
        }
        return refs;
    }

    @Override
    public void validateImpl(ProcessResult response) throws ValidationFailedRestException {
        if(devices == null) {
            response.addContextualMessage("devices", "validate.invalidValue");
        }else {
            for(DeviceObjectsProperties device : this.devices) {
                device.validate(response);
            }
        }
    }

    public static class DeviceObjectsProperties{
        /**
         * A primitive int, so it is 0 when absent from the JSON; validate rejects only negative
         * numbers.
         */
        private int remoteDeviceNumber;
        private List<ObjectPropertyReferences> objects;

        /**
         * @return the remoteDeviceNumber
         */
        public int getRemoteDeviceNumber() {
            return remoteDeviceNumber;
        }
        /**
         * @param remoteDeviceNumber the remoteDeviceNumber to set
         */
        public void setRemoteDeviceNumber(int remoteDeviceNumber) {
            this.remoteDeviceNumber = remoteDeviceNumber;
        }

        public List<ObjectPropertyReferences> getObjects() {
            return objects;
        }

        public void setObjects(List<ObjectPropertyReferences> objects) {
            this.objects = objects;
        }

        /**
         * Checks this device and then each of its objects, adding to the same result.
         */
        public void validate(ProcessResult response) {
            if(remoteDeviceNumber < 0) {
                response.addContextualMessage("remoteDeviceNumber", "validate.cannotBeNegative");
            }

            if(objects == null) {
                response.addContextualMessage("objects", "validate.invalidValue");
            }else {
                for(ObjectPropertyReferences ref : objects) {
                    ref.validate(response);
                }
            }
        }
    }

    public static class ObjectPropertyReferences{
        private ObjectIdentifier oid;
        private List<PropertyReference> properties;

        public ObjectIdentifier getOid() {
            return oid;
        }


        public void setOid(ObjectIdentifier oid) {
            this.oid = oid;
        }


        public List<PropertyReference> getProperties() {
            return properties;
        }


        public void setProperties(List<PropertyReference> propertyIdentifiers) {
            this.properties = propertyIdentifiers;
        }

        /**
         * The oid and each property identifier are required. Every null identifier adds its own
         * message under the key "properties", so one list can yield several. Array indexes are not
         * checked.
         */
        public void validate(ProcessResult response) {
            if(oid == null) {
                response.addContextualMessage("oid", "validate.invalidValue");
            }

            if(properties == null) {
                response.addContextualMessage("properties", "validate.invalidValue");
            }else {
                for(PropertyReference ref : properties) {
                    if(ref.getPropertyIdentifier() == null) {
                        response.addContextualMessage("properties", "validate.invalidValue");
                    }
                }
            }
        }



    }


}
