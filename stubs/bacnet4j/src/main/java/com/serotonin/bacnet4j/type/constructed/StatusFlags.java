package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

// Stand-in for the BACnet library's StatusFlags (called members only): in alarm, fault, overridden, out of service.
// The getter for overridden follows the REST mix-in's property name "overriden".
public class StatusFlags extends BitString {
    public StatusFlags(boolean inAlarm, boolean fault, boolean overriden, boolean outOfService) {
        super(new boolean[] { inAlarm, fault, overriden, outOfService });
    }

    public boolean isInAlarm() {
        return getArrayValue(0);
    }

    public boolean isFault() {
        return getArrayValue(1);
    }

    public boolean isOverriden() {
        return getArrayValue(2);
    }

    public boolean isOutOfService() {
        return getArrayValue(3);
    }
}
