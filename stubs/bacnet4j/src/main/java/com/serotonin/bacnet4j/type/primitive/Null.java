package com.serotonin.bacnet4j.type.primitive;

// Stand-in for the BACnet library's Null (called members only). Writing it at a priority relinquishes that priority.
public class Null extends Primitive {
    public static final Null instance = new Null();

    @Override
    public boolean equals(Object o) {
        return o instanceof Null;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "Null";
    }
}
