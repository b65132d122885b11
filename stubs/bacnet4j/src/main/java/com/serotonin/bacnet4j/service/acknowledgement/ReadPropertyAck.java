package com.serotonin.bacnet4j.service.acknowledgement;

import com.serotonin.bacnet4j.type.Encodable;

// Stand-in for the BACnet library's ReadPropertyAck (called members only): the value read.
public class ReadPropertyAck extends AcknowledgementService {
    private final Encodable value;

    public ReadPropertyAck(Encodable value) {
        this.value = value;
    }

    @Override
    public byte getChoiceId() {
        return 12;
    }

    public Encodable getValue() {
        return value;
    }
}
