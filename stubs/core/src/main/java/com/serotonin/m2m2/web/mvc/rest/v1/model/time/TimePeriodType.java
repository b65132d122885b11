package com.serotonin.m2m2.web.mvc.rest.v1.model.time;

import com.serotonin.m2m2.Common.TimePeriods;

/** Stand-in core: the time period types of the REST models, and their core ids. */
public enum TimePeriodType {
    MILLISECONDS(TimePeriods.MILLISECONDS), SECONDS(TimePeriods.SECONDS), MINUTES(TimePeriods.MINUTES),
    HOURS(TimePeriods.HOURS), DAYS(TimePeriods.DAYS), WEEKS(TimePeriods.WEEKS), MONTHS(TimePeriods.MONTHS),
    YEARS(TimePeriods.YEARS);

    private final int id;

    TimePeriodType(int id) {
        this.id = id;
    }

    /** The type of a core id, or null for an unknown id. */
    public static TimePeriodType convertTo(int id) {
        for (TimePeriodType t : values())
            if (t.id == id)
                return t;
        return null;
    }

    public static int convertFrom(TimePeriodType type) {
        return type.id;
    }
}
