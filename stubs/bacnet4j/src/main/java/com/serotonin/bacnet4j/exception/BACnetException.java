package com.serotonin.bacnet4j.exception;

// Stand-in for the BACnet library's BACnetException (called members only): a failed BACnet exchange.
public class BACnetException extends Exception {
    private static final long serialVersionUID = 1L;

    public BACnetException(String message) {
        super(message);
    }

    public BACnetException(String message, Throwable cause) {
        super(message, cause);
    }
}
