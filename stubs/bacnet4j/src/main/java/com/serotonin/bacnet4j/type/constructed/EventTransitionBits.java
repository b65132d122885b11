package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

// Stand-in for the BACnet library's EventTransitionBits (called members only): to-offnormal, to-fault and to-normal
// flags.
public class EventTransitionBits extends BitString {
    public EventTransitionBits(boolean toOffnormal, boolean toFault, boolean toNormal) {
        super(new boolean[] { toOffnormal, toFault, toNormal });
    }

    public boolean isToOffnormal() {
        return getArrayValue(0);
    }

    public boolean isToFault() {
        return getArrayValue(1);
    }

    public boolean isToNormal() {
        return getArrayValue(2);
    }
}
