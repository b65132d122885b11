package com.tallaren.mango.util.datetime;

import java.time.temporal.ChronoUnit;

import com.serotonin.m2m2.Common;

/** Stand-in core: the unit of a core period type. */
class TimePeriods {
    static ChronoUnit unit(int periodType) {
        switch (periodType) {
        case Common.TimePeriods.MILLISECONDS:
            return ChronoUnit.MILLIS;
        case Common.TimePeriods.SECONDS:
            return ChronoUnit.SECONDS;
        case Common.TimePeriods.MINUTES:
            return ChronoUnit.MINUTES;
        case Common.TimePeriods.HOURS:
            return ChronoUnit.HOURS;
        case Common.TimePeriods.DAYS:
            return ChronoUnit.DAYS;
        case Common.TimePeriods.WEEKS:
            return ChronoUnit.WEEKS;
        case Common.TimePeriods.MONTHS:
            return ChronoUnit.MONTHS;
        case Common.TimePeriods.YEARS:
            return ChronoUnit.YEARS;
        }
        throw new IllegalArgumentException("Unknown period type " + periodType);
    }
}
