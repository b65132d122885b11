package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.enumerated.ObjectType;

// Stand-in for the BACnet library's ObjectIdentifier (called members only): object type (0-1023) and
// instance number (0-4194303).
public class ObjectIdentifier extends Primitive {
    public static final int UNINITIALIZED = 4194303;

    private final ObjectType objectType;
    private final int instanceNumber;

    public ObjectIdentifier(ObjectType objectType, int instanceNumber) {
        if (objectType == null)
            throw new IllegalArgumentException("Object type is required");
        if (objectType.intValue() < 0 || objectType.intValue() > 1023)
            throw new IllegalArgumentException("Illegal object type: " + objectType.intValue());
        if (instanceNumber < 0 || instanceNumber > UNINITIALIZED)
            throw new IllegalArgumentException("Illegal instance number: " + instanceNumber);
        this.objectType = objectType;
        this.instanceNumber = instanceNumber;
    }

    public ObjectIdentifier(int objectType, int instanceNumber) {
        this(ObjectType.forId(objectType), instanceNumber);
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && ((ObjectIdentifier) o).objectType.equals(objectType)
                && ((ObjectIdentifier) o).instanceNumber == instanceNumber;
    }

    @Override
    public int hashCode() {
        return objectType.intValue() * 31 + instanceNumber;
    }

    @Override
    public String toString() {
        return objectType + " " + instanceNumber;
    }
}
