package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.primitive.Primitive;
import com.serotonin.bacnet4j.type.primitive.Time;

// Stand-in for the BACnet library's TimeValue (called members only): a schedule entry, value from a time of day.
public class TimeValue extends Encodable {
    private final Time time;
    private final Primitive value;

    public TimeValue(Time time, Primitive value) {
        this.time = time;
        this.value = value;
    }

    public Time getTime() {
        return time;
    }

    public Primitive getValue() {
        return value;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { time, value };
    }
}
