package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.constructed.BACnetArray;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

// Stand-in for the BACnet library's MultistateValueObject (called members only): the object is added
// to the device when built.
public class MultistateValueObject extends BACnetObject {
    /**
     * No eventState is set, so reading it fails with unknownProperty here, unlike the library's
     * object, which has one.
     */
    public MultistateValueObject(LocalDevice localDevice, int instanceNumber, String name, int numberOfStates,
            BACnetArray<CharacterString> stateText, int presentValue, boolean outOfService)
            throws BACnetServiceException {
        super(localDevice, ObjectType.multiStateValue, instanceNumber, name);
        writePropertyInternal(PropertyIdentifier.numberOfStates, new UnsignedInteger(numberOfStates));
        if (stateText != null)
            writePropertyInternal(PropertyIdentifier.stateText, stateText);
        addToDevice(new UnsignedInteger(presentValue), outOfService);
    }

    public MultistateValueObject supportCovReporting() {
        enableCovReporting(null);
        return this;
    }

    public MultistateValueObject supportCommandable(UnsignedInteger relinquishDefault) {
        enableCommandable(relinquishDefault);
        return this;
    }
}
