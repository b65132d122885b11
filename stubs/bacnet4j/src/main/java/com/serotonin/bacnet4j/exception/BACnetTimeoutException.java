package com.serotonin.bacnet4j.exception;

// Stand-in for the BACnet library's BACnetTimeoutException (called members only): no answer from the network.
public class BACnetTimeoutException extends BACnetException {
    private static final long serialVersionUID = 1L;

    public BACnetTimeoutException(String message) {
        super(message);
    }
}
