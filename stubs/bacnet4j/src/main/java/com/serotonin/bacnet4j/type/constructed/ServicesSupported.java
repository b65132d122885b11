package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

// Stand-in for the BACnet library's ServicesSupported (called members only): the protocol services a device
// executes, one bit per service choice (bit numbers of the BACnet standard).
public class ServicesSupported extends BitString {
    public ServicesSupported() {
        super(new boolean[40]);
    }

    public boolean isSubscribeCov() {
        return getArrayValue(5);
    }

    public void setSubscribeCov(boolean b) {
        setArrayValue(5, b);
    }

    public boolean isReadProperty() {
        return getArrayValue(12);
    }

    public void setReadProperty(boolean b) {
        setArrayValue(12, b);
    }

    public boolean isWriteProperty() {
        return getArrayValue(15);
    }

    public void setWriteProperty(boolean b) {
        setArrayValue(15, b);
    }

    public boolean isIAm() {
        return getArrayValue(26);
    }

    public void setIAm(boolean b) {
        setArrayValue(26, b);
    }

    public boolean isWhoIs() {
        return getArrayValue(34);
    }

    public void setWhoIs(boolean b) {
        setArrayValue(34, b);
    }
}
