package com.serotonin.bacnet4j.service.unconfirmed;

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

// Stand-in for the BACnet library's IAmRequest (called members only): a device announcing itself.
public class IAmRequest extends UnconfirmedRequestService {
    private final ObjectIdentifier iAmDeviceIdentifier;

    public IAmRequest(ObjectIdentifier iAmDeviceIdentifier) {
        this.iAmDeviceIdentifier = iAmDeviceIdentifier;
    }

    @Override
    public byte getChoiceId() {
        return 0;
    }

    public ObjectIdentifier getIAmDeviceIdentifier() {
        return iAmDeviceIdentifier;
    }
}
