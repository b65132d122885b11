package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;

// Stand-in for the BACnet library's BinaryValueObject (called members only): the object is added
// to the device when built.
public class BinaryValueObject extends BACnetObject {
    /**
     * No eventState is set, so reading it fails with unknownProperty here, unlike the library's
     * object, which has one.
     */
    public BinaryValueObject(LocalDevice localDevice, int instanceNumber, String name,
            BinaryPV presentValue, boolean outOfService)
            throws BACnetServiceException {
        super(localDevice, ObjectType.binaryValue, instanceNumber, name);
        addToDevice(presentValue, outOfService);
    }

    public BinaryValueObject supportCovReporting() {
        enableCovReporting(null);
        return this;
    }

    public BinaryValueObject supportActiveTime() {
        enableActiveTime();
        return this;
    }

    public BinaryValueObject supportCommandable(BinaryPV relinquishDefault) {
        enableCommandable(relinquishDefault);
        return this;
    }
}
