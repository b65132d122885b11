package com.serotonin.bacnet4j.type.primitive;

// Stand-in for the BACnet library's UnsignedInteger (called members only). Values are 0 to 2^32-1.
public class UnsignedInteger extends Primitive {
    private final long value;

    public UnsignedInteger(int value) {
        this((long) value);
    }

    public UnsignedInteger(long value) {
        // Values above 2^32-1 are refused here, while the library's UnsignedInteger also holds
        // larger ones.
        if (value < 0 || value > 0xFFFFFFFFL)
            throw new IllegalArgumentException("Unsigned value out of range: " + value);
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
        return o instanceof UnsignedInteger && o.getClass() == getClass()
                && ((UnsignedInteger) o).longValue() == longValue();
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
