package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

// Stand-in for the BACnet library's LimitEnable (called members only): low and high limit enable flags.
public class LimitEnable extends BitString {
    public LimitEnable(boolean lowLimitEnable, boolean highLimitEnable) {
        super(new boolean[] { lowLimitEnable, highLimitEnable });
    }

    public boolean isLowLimitEnable() {
        return getArrayValue(0);
    }

    public boolean isHighLimitEnable() {
        return getArrayValue(1);
    }
}
