package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.LinkedHashMap;
import java.util.Map;

// Stand-in for the BACnet library's DeviceObjectPropertyReferences (called members only): properties to read, by
// device instance number and object.
public class DeviceObjectPropertyReferences {
    private final Map<Integer, PropertyReferences> properties = new LinkedHashMap<>();

    public void add(int deviceId, ObjectIdentifier oid, PropertyIdentifier... pids) {
        for (PropertyIdentifier pid : pids)
            device(deviceId).add(oid, pid);
    }

    public void addIndex(int deviceId, ObjectIdentifier oid, PropertyIdentifier pid, UnsignedInteger index) {
        device(deviceId).add(oid, new PropertyReference(pid, index));
    }

    public Map<Integer, PropertyReferences> getProperties() {
        return properties;
    }

    private PropertyReferences device(int deviceId) {
        return properties.computeIfAbsent(deviceId, k -> new PropertyReferences());
    }
}
