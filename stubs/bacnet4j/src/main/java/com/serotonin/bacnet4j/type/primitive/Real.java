package com.serotonin.bacnet4j.type.primitive;

// Stand-in for the BACnet library's Real (called members only): a 32-bit float.
public class Real extends Primitive {
    private final float value;

    public Real(float value) {
        this.value = value;
    }

    public float floatValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Real && Float.compare(((Real) o).value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        return Float.toString(value);
    }
}
