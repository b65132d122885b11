package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.BitString;

// Stand-in for the BACnet library's ObjectTypesSupported (called members only): one bit per object type id
// (0 to 59, the named ObjectType constants).
public class ObjectTypesSupported extends BitString {
    public ObjectTypesSupported() {
        super(new boolean[60]);
    }

    public void set(ObjectType type, boolean b) {
        setArrayValue(type.intValue(), b);
    }
}
