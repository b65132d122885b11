package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

// Stand-in for the BACnet library's LogStatus (called members only): log disabled, buffer purged and log interrupted
// flags.
public class LogStatus extends BitString {
    public LogStatus(boolean logDisabled, boolean bufferPurged, boolean logInterrupted) {
        super(new boolean[] { logDisabled, bufferPurged, logInterrupted });
    }

    public boolean isLogDisabled() {
        return getArrayValue(0);
    }

    public boolean isBufferPurged() {
        return getArrayValue(1);
    }

    public boolean isLogInterrupted() {
        return getArrayValue(2);
    }
}
