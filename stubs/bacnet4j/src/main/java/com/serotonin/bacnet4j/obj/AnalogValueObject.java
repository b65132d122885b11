package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;

// Stand-in for the BACnet library's AnalogValueObject (called members only): the object is added
// to the device when built.
public class AnalogValueObject extends BACnetObject {
    /**
     * No eventState is set, so reading it fails with unknownProperty here, unlike the library's
     * object, which has one.
     */
    public AnalogValueObject(LocalDevice localDevice, int instanceNumber, String name,
            float presentValue, EngineeringUnits units, boolean outOfService)
            throws BACnetServiceException {
        super(localDevice, ObjectType.analogValue, instanceNumber, name);
        writePropertyInternal(PropertyIdentifier.units, units);
        addToDevice(new Real(presentValue), outOfService);
    }

    public AnalogValueObject supportCovReporting(float covIncrement) {
        enableCovReporting(covIncrement);
        return this;
    }

    public AnalogValueObject supportCommandable(float relinquishDefault) {
        enableCommandable(new Real(relinquishDefault));
        return this;
    }
}
