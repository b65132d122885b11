package com.serotonin.bacnet4j.enums;

// Stand-in for the BACnet library's Month (called members only): BACnet month ids 1-12, odd/even months, unspecified.
public enum Month {
    JANUARY(1), FEBRUARY(2), MARCH(3), APRIL(4), MAY(5), JUNE(6), JULY(7), AUGUST(8), SEPTEMBER(9), OCTOBER(10),
    NOVEMBER(11), DECEMBER(12), ODD_MONTHS(13), EVEN_MONTHS(14), UNSPECIFIED(255);

    private final int id;

    Month(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
