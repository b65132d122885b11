package com.serotonin.bacnet4j.enums;

// Stand-in for the BACnet library's DayOfWeek (called members only): BACnet day ids 1 (Monday) to 7, unspecified.
public enum DayOfWeek {
    MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6), SUNDAY(7), UNSPECIFIED(255);

    private final int id;

    DayOfWeek(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
