package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

// Stand-in for the BACnet library's Primitive (called members only): the base of application-tagged values.
public abstract class Primitive extends Encodable {
}
