package com.serotonin.bacnet4j.exception;

import com.serotonin.bacnet4j.type.error.ErrorClassAndCode;

// Stand-in for the BACnet library's BACnetErrorException (called members only): the remote device answered with
// a BACnet error.
public class BACnetErrorException extends BACnetException {
    private static final long serialVersionUID = 1L;

    private final ErrorClassAndCode error;

    public BACnetErrorException(ErrorClassAndCode error) {
        super(error.toString());
        this.error = error;
    }

    public ErrorClassAndCode getError() {
        return error;
    }
}
