package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

// Stand-in for the BACnet library's ErrorClass (called members only): the class of a BACnet error.
public class ErrorClass extends Enumerated {
    /**
     * The library names every standard error class; any other class here prints as a bare number.
     */
    public static final ErrorClass object = new ErrorClass(1);
    public static final ErrorClass property = new ErrorClass(2);
    public static final ErrorClass services = new ErrorClass(5);

    public static ErrorClass forId(int id) {
        return lookupId(ErrorClass.class, id, ErrorClass::new);
    }

    public static String nameForId(int id) {
        return lookupName(ErrorClass.class, id);
    }

    public static ErrorClass forName(String name) {
        return lookupName(ErrorClass.class, name);
    }

    public ErrorClass(int value) {
        super(value);
    }
}
