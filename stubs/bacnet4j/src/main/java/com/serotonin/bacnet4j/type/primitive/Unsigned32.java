package com.serotonin.bacnet4j.type.primitive;

// Stand-in for the BACnet library's Unsigned32 (called members only): an unsigned integer of 32 bits.
public class Unsigned32 extends UnsignedInteger {
    public Unsigned32(int value) {
        super(value);
    }

    public Unsigned32(long value) {
        super(value);
    }
}
