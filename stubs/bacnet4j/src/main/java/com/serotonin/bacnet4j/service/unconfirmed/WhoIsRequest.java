package com.serotonin.bacnet4j.service.unconfirmed;

import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

// Stand-in for the BACnet library's WhoIsRequest (called members only): devices whose instance is in the range
// (all devices without one) answer with I-Am.
public class WhoIsRequest extends UnconfirmedRequestService {
    private final UnsignedInteger deviceInstanceRangeLowLimit;
    private final UnsignedInteger deviceInstanceRangeHighLimit;

    public WhoIsRequest() {
        this(null, null);
    }

    public WhoIsRequest(UnsignedInteger deviceInstanceRangeLowLimit, UnsignedInteger deviceInstanceRangeHighLimit) {
        this.deviceInstanceRangeLowLimit = deviceInstanceRangeLowLimit;
        this.deviceInstanceRangeHighLimit = deviceInstanceRangeHighLimit;
    }

    @Override
    public byte getChoiceId() {
        return 8;
    }

    public UnsignedInteger getDeviceInstanceRangeLowLimit() {
        return deviceInstanceRangeLowLimit;
    }

    public UnsignedInteger getDeviceInstanceRangeHighLimit() {
        return deviceInstanceRangeHighLimit;
    }
}
