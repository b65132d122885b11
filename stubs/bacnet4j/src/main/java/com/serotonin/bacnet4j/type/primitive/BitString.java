package com.serotonin.bacnet4j.type.primitive;

import java.util.Arrays;

// Stand-in for the BACnet library's BitString (called members only): a fixed-length row of flags.
public class BitString extends Primitive {
    private final boolean[] value;

    public BitString(boolean[] value) {
        this.value = value.clone();
    }

    public BitString(int size) {
        this(new boolean[size]);
    }

    public boolean[] getValue() {
        return value.clone();
    }

    public boolean getArrayValue(int index) {
        return index >= 0 && index < value.length && value[index];
    }

    protected void setArrayValue(int index, boolean b) {
        value[index] = b;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitString && o.getClass() == getClass() && Arrays.equals(((BitString) o).value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return Arrays.toString(value);
    }
}
