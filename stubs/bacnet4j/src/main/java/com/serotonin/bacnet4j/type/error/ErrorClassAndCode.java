package com.serotonin.bacnet4j.type.error;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.ErrorClass;
import com.serotonin.bacnet4j.type.enumerated.ErrorCode;

// Stand-in for the BACnet library's ErrorClassAndCode (called members only): a BACnet error, also given in place
// of a value when a property read fails.
public class ErrorClassAndCode extends Encodable {
    private final ErrorClass errorClass;
    private final ErrorCode errorCode;

    public ErrorClassAndCode(ErrorClass errorClass, ErrorCode errorCode) {
        this.errorClass = errorClass;
        this.errorCode = errorCode;
    }

    public ErrorClass getErrorClass() {
        return errorClass;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { errorClass, errorCode };
    }

    @Override
    public String toString() {
        return errorClass + ": " + errorCode;
    }
}
