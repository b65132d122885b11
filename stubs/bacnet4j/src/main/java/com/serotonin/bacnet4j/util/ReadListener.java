package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

// Stand-in for the BACnet library's ReadListener (called members only): told of each property read, with the
// share of the reads done (0 to 1); the value is an ErrorClassAndCode if the read failed. Returning true stops.
public interface ReadListener {
    boolean progress(double progress, int deviceId, ObjectIdentifier oid, PropertyIdentifier pid,
            UnsignedInteger pin, Encodable value);
}
