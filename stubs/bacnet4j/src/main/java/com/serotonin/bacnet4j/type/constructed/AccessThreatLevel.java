package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

// Stand-in for the BACnet library's AccessThreatLevel (called members only): a threat level from 0 to 100.
public class AccessThreatLevel extends UnsignedInteger {
    public AccessThreatLevel(int level) {
        super(level);
        if (level > 100)
            throw new IllegalArgumentException("Threat level must be 0 to 100: " + level);
    }
}
