package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

import java.util.List;

// Stand-in for the BACnet library's BACnetArray (called members only): a sequence whose elements are read by
// 1-based index, index 0 giving the length.
public class BACnetArray<E extends Encodable> extends SequenceOf<E> {
    public BACnetArray(List<E> values) {
        super(values);
    }
}
