package com.serotonin.bacnet4j.type.primitive;

import java.util.Objects;

// Stand-in for the BACnet library's CharacterString (called members only). Encoding 0 is UTF-8.
public class CharacterString extends Primitive {
    private final byte encoding;
    private final String value;

    public CharacterString(String value) {
        this((byte) 0, value);
    }

    public CharacterString(byte encoding, String value) {
        this.encoding = encoding;
        this.value = value == null ? "" : value;
    }

    public byte getEncoding() {
        return encoding;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CharacterString && ((CharacterString) o).encoding == encoding
                && ((CharacterString) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(encoding, value);
    }

    @Override
    public String toString() {
        return value;
    }
}
