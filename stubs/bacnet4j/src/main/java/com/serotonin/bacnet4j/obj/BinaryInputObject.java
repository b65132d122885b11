package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.Polarity;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;

// Stand-in for the BACnet library's BinaryInputObject (called members only): the object is added
// to the device when built.
public class BinaryInputObject extends BACnetObject {
    /**
     * No eventState is set, so reading it fails with unknownProperty here, unlike the library's
     * object, which has one.
     */
    public BinaryInputObject(LocalDevice localDevice, int instanceNumber, String name,
            BinaryPV presentValue, boolean outOfService, Polarity polarity)
            throws BACnetServiceException {
        super(localDevice, ObjectType.binaryInput, instanceNumber, name);
        writePropertyInternal(PropertyIdentifier.polarity, polarity);
        addToDevice(presentValue, outOfService);
    }

    public BinaryInputObject supportCovReporting() {
        enableCovReporting(null);
        return this;
    }

    public BinaryInputObject supportActiveTime() {
        enableActiveTime();
        return this;
    }
}
