package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.exception.BACnetRuntimeException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.error.ErrorClassAndCode;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the BACnet library's PropertyValues (called members only): the results of a property read, where a
// failed read holds its ErrorClassAndCode; and helpers that turn a read result into text.
public class PropertyValues {
    private final Map<ObjectIdentifier, Map<PropertyReference, Encodable>> values = new HashMap<>();

    void add(ObjectIdentifier oid, PropertyIdentifier pid, UnsignedInteger pin, Encodable value) {
        values.computeIfAbsent(oid, k -> new HashMap<>()).put(new PropertyReference(pid, pin), value);
    }

    // The value read (or the error), null if it was not read.
    public Encodable getNoErrorCheck(ObjectIdentifier oid, PropertyIdentifier pid) {
        Map<PropertyReference, Encodable> props = values.get(oid);
        return props == null ? null : props.get(new PropertyReference(pid, null));
    }

    public static String getString(Encodable value) {
        if (value instanceof ErrorClassAndCode)
            throw new BACnetRuntimeException("Property read failed: " + value);
        return value == null ? null : value.toString();
    }

    public static String getString(Encodable value, String defaultValue) {
        return value == null || value instanceof ErrorClassAndCode ? defaultValue : value.toString();
    }

    public static Encodable getNullOnError(Encodable value) {
        return value instanceof ErrorClassAndCode ? null : value;
    }
}
