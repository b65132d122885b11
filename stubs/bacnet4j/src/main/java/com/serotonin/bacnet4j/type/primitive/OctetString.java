package com.serotonin.bacnet4j.type.primitive;

import java.util.Arrays;

// Stand-in for the BACnet library's OctetString (called members only): a byte string, also used for MAC addresses.
public class OctetString extends Primitive {
    private final byte[] value;

    public OctetString(byte[] value) {
        this.value = value.clone();
    }

    public byte[] getBytes() {
        return value.clone();
    }

    // The bytes in decimal, dotted.
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        for (byte b : value)
            sb.append(sb.length() == 0 ? "" : ".").append(b & 0xFF);
        return sb.toString();
    }

    public long getLength() {
        return value.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OctetString && o.getClass() == getClass() && Arrays.equals(((OctetString) o).value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : value)
            sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }
}
