package com.serotonin.bacnet4j.type.primitive;

// Stand-in for the BACnet library's Unsigned8 (called members only): an unsigned integer of 8 bits.
public class Unsigned8 extends UnsignedInteger {
    public Unsigned8(int value) {
        super(check(value));
    }

    private static int check(int value) {
        if (value > 0xFF)
            throw new IllegalArgumentException("Value out of range for Unsigned8: " + value);
        return value;
    }

    public int smallValue() {
        return intValue();
    }
}
