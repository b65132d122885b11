package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Null;

import java.util.Collections;
import java.util.List;

// Stand-in for the BACnet library's PriorityArray (called members only): the 16 command slots of a commandable
// present value, highest priority (1) first; a Null slot is relinquished.
public class PriorityArray extends BACnetArray<PriorityValue> {
    public PriorityArray() {
        this(Collections.nCopies(16, new PriorityValue(Null.instance)));
    }

    public PriorityArray(List<PriorityValue> values) {
        super(values);
        if (values.size() != 16)
            throw new IllegalArgumentException("A priority array has 16 slots");
    }
}
