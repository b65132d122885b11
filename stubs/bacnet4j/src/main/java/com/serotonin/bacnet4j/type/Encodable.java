package com.serotonin.bacnet4j.type;

import java.util.Arrays;

// Stand-in for the BACnet library's Encodable (called members only): the base of every BACnet value.
// Value classes name the parts that make them equal in parts(); without parts, identity counts.
public abstract class Encodable {
    protected Object[] parts() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        Object[] p = parts();
        if (p == null)
            return this == o;
        return o != null && o.getClass() == getClass() && Arrays.deepEquals(p, ((Encodable) o).parts());
    }

    @Override
    public int hashCode() {
        Object[] p = parts();
        return p == null ? System.identityHashCode(this) : Arrays.deepHashCode(p);
    }

    @Override
    public String toString() {
        Object[] p = parts();
        return p == null ? super.toString() : getClass().getSimpleName() + Arrays.deepToString(p);
    }
}
