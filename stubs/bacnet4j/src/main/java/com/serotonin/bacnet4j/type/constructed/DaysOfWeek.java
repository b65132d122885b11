package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

// Stand-in for the BACnet library's DaysOfWeek (called members only): one flag per day, Monday first.
public class DaysOfWeek extends BitString {
    public DaysOfWeek() {
        super(new boolean[7]);
    }

    public DaysOfWeek(boolean[] days) {
        super(days);
        if (days.length != 7)
            throw new IllegalArgumentException("Seven days are required");
    }
}
