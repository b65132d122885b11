/*
 * Holds a key and a value, both set by the constructor.
 */
package com.serotonin.db.pair;

import java.io.Serializable;

/** Stand-in core: a key and a value. */
public class StringObjectPair implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private Object value;

    public StringObjectPair(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
