package com.serotonin.bacnet4j.type.primitive;

// Stand-in for the BACnet library's Unsigned16 (called members only): an unsigned integer of 16 bits.
public class Unsigned16 extends UnsignedInteger {
    public Unsigned16(int value) {
        super(check(value));
    }

    private static int check(int value) {
        if (value > 0xFFFF)
            throw new IllegalArgumentException("Value out of range for Unsigned16: " + value);
        return value;
    }

    public int smallValue() {
        return intValue();
    }
}
