package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

// Stand-in for the BACnet library's RemoteObject (called members only): an object of another device.
public class RemoteObject {
    private final ObjectIdentifier objectIdentifier;

    public RemoteObject(ObjectIdentifier objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
    }

    public ObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }
}
