package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

// Stand-in for the BACnet library's DailySchedule (called members only): the time values of one day.
public class DailySchedule extends Encodable {
    private final SequenceOf<TimeValue> daySchedule;

    public DailySchedule(SequenceOf<TimeValue> daySchedule) {
        this.daySchedule = daySchedule;
    }

    public SequenceOf<TimeValue> getDaySchedule() {
        return daySchedule;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { daySchedule };
    }
}
