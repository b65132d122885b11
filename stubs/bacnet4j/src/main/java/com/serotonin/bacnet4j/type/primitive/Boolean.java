package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.util.sero.ByteQueue;

// Stand-in for the BACnet library's Boolean (called members only).
public class Boolean extends Primitive {
    public static final Boolean TRUE = new Boolean(true);
    public static final Boolean FALSE = new Boolean(false);

    private final boolean value;

    public static Boolean valueOf(boolean b) {
        return b ? TRUE : FALSE;
    }

    public Boolean(boolean value) {
        this.value = value;
    }

    /**
     * Reads one raw byte as the value, while the library first decodes a BACnet tag header.
     */
    public Boolean(ByteQueue queue) {
        this(queue.pop() != 0);
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Boolean && ((Boolean) o).value == value;
    }

    @Override
    public int hashCode() {
        return value ? 1 : 0;
    }

    @Override
    public String toString() {
        return java.lang.Boolean.toString(value);
    }
}
