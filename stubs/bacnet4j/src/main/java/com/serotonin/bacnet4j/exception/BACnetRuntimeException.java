package com.serotonin.bacnet4j.exception;

// Stand-in for the BACnet library's BACnetRuntimeException (called members only).
public class BACnetRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BACnetRuntimeException(String message) {
        super(message);
    }
}
