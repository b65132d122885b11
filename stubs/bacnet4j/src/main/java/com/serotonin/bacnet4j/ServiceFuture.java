package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;

// Stand-in for the BACnet library's ServiceFuture (called members only): the outcome of a confirmed request;
// get gives the acknowledgement (null for a simple acknowledgement) or throws the error.
public class ServiceFuture {
    private final AcknowledgementService ack;
    private final BACnetException error;

    ServiceFuture(AcknowledgementService ack, BACnetException error) {
        this.ack = ack;
        this.error = error;
    }

    @SuppressWarnings("unchecked")
    public <T extends AcknowledgementService> T get() throws BACnetException {
        if (error != null)
            throw error;
        return (T) ack;
    }
}
