package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

// Stand-in for the BACnet library's TimeStamp (called members only): the time of an event.
public class TimeStamp extends Encodable {
    private final DateTime dateTime;

    public TimeStamp(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { dateTime };
    }
}
