package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.CharacterString;

// Stand-in for the BACnet library's CharacterStringObject (called members only): the object is added
// to the device when built.
public class CharacterStringObject extends BACnetObject {
    public CharacterStringObject(LocalDevice localDevice, int instanceNumber, String name,
            CharacterString presentValue, boolean outOfService)
            throws BACnetServiceException {
        super(localDevice, ObjectType.characterstringValue, instanceNumber, name);
        addToDevice(presentValue, outOfService);
    }

    public CharacterStringObject supportCovReporting() {
        enableCovReporting(null);
        return this;
    }

    public CharacterStringObject supportCommandable(CharacterString relinquishDefault) {
        enableCommandable(relinquishDefault);
        return this;
    }
}
