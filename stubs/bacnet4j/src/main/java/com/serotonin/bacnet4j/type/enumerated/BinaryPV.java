package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

// Stand-in for the BACnet library's BinaryPV (called members only): the value of a binary object.
public class BinaryPV extends Enumerated {
    public static final BinaryPV inactive = new BinaryPV(0);
    public static final BinaryPV active = new BinaryPV(1);

    public static BinaryPV forId(int id) {
        return lookupId(BinaryPV.class, id, BinaryPV::new);
    }

    public static String nameForId(int id) {
        return lookupName(BinaryPV.class, id);
    }

    public static BinaryPV forName(String name) {
        return lookupName(BinaryPV.class, name);
    }

    public BinaryPV(int value) {
        super(value);
    }
}
