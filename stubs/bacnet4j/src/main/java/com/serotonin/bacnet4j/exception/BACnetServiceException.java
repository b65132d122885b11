package com.serotonin.bacnet4j.exception;

import com.serotonin.bacnet4j.type.enumerated.ErrorClass;
import com.serotonin.bacnet4j.type.enumerated.ErrorCode;

// Stand-in for the BACnet library's BACnetServiceException (called members only): a request a device refuses,
// with the BACnet error class and code it answers.
public class BACnetServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ErrorClass errorClass;
    private final ErrorCode errorCode;

    public BACnetServiceException(ErrorClass errorClass, ErrorCode errorCode, String message) {
        super(errorClass + ": " + errorCode + (message == null ? "" : " (" + message + ")"));
        this.errorClass = errorClass;
        this.errorCode = errorCode;
    }

    public ErrorClass getErrorClass() {
        return errorClass;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
