package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the BACnet library's PropertyReferences (called members only): properties to read, by object.
public class PropertyReferences {
    private final Map<ObjectIdentifier, List<PropertyReference>> properties = new LinkedHashMap<>();

    public void add(ObjectIdentifier oid, PropertyIdentifier pid) {
        add(oid, new PropertyReference(pid, null));
    }

    public void add(ObjectIdentifier oid, PropertyReference ref) {
        properties.computeIfAbsent(oid, k -> new ArrayList<>()).add(ref);
    }

    public Map<ObjectIdentifier, List<PropertyReference>> getProperties() {
        return properties;
    }

    public int size() {
        int size = 0;
        for (List<PropertyReference> refs : properties.values())
            size += refs.size();
        return size;
    }
}
