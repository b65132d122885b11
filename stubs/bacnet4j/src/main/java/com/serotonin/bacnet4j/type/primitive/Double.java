package com.serotonin.bacnet4j.type.primitive;

// Stand-in for the BACnet library's Double (called members only): a 64-bit float.
public class Double extends Primitive {
    private final double value;

    public Double(double value) {
        this.value = value;
    }

    public double doubleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Double && java.lang.Double.compare(((Double) o).value, value) == 0;
    }

    @Override
    public int hashCode() {
        return java.lang.Double.hashCode(value);
    }

    @Override
    public String toString() {
        return java.lang.Double.toString(value);
    }
}
