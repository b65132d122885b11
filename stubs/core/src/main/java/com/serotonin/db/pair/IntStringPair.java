package com.serotonin.db.pair;

/** Stand-in core: an int with a string. */
public class IntStringPair {
    private final int key;
    private final String value;

    public IntStringPair(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
