package com.serotonin.bacnet4j.type.primitive;

// Stand-in for the BACnet library's SignedInteger (called members only).
public class SignedInteger extends Primitive {
    private final long value;

    public SignedInteger(long value) {
        this.value = value;
    }

    public int intValue() {
        return (int) value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignedInteger && ((SignedInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
