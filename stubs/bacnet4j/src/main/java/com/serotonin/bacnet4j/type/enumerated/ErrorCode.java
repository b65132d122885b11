package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

// Stand-in for the BACnet library's ErrorCode (called members only): the code of a BACnet error.
public class ErrorCode extends Enumerated {
    /**
     * The library names every standard error code; any other code here prints as a bare number,
     * and forName returns null for its name.
     */
    public static final ErrorCode invalidDataType = new ErrorCode(9);
    public static final ErrorCode serviceRequestDenied = new ErrorCode(29);
    public static final ErrorCode unknownObject = new ErrorCode(31);
    public static final ErrorCode unknownProperty = new ErrorCode(32);
    public static final ErrorCode valueOutOfRange = new ErrorCode(37);
    public static final ErrorCode writeAccessDenied = new ErrorCode(40);
    public static final ErrorCode invalidArrayIndex = new ErrorCode(42);
    public static final ErrorCode optionalFunctionalityNotSupported = new ErrorCode(45);
    public static final ErrorCode duplicateName = new ErrorCode(48);
    public static final ErrorCode duplicateObjectId = new ErrorCode(49);
    public static final ErrorCode propertyIsNotAnArray = new ErrorCode(50);

    public static ErrorCode forId(int id) {
        return lookupId(ErrorCode.class, id, ErrorCode::new);
    }

    public static String nameForId(int id) {
        return lookupName(ErrorCode.class, id);
    }

    public static ErrorCode forName(String name) {
        return lookupName(ErrorCode.class, name);
    }

    public ErrorCode(int value) {
        super(value);
    }
}
