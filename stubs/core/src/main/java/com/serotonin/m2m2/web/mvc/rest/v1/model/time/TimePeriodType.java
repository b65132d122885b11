package com.serotonin.m2m2.web.mvc.rest.v1.model.time;

import com.serotonin.m2m2.Common;

/** Stand-in core: the time period types of the REST models, with the core's period ids. */
public enum TimePeriodType {
    MILLISECONDS(Common.TimePeriods.MILLISECONDS), SECONDS(Common.TimePeriods.SECONDS),
    MINUTES(Common.TimePeriods.MINUTES), HOURS(Common.TimePeriods.HOURS), DAYS(Common.TimePeriods.DAYS),
    WEEKS(Common.TimePeriods.WEEKS), MONTHS(Common.TimePeriods.MONTHS), YEARS(Common.TimePeriods.YEARS);

    private final int id;

    TimePeriodType(int id) {
        this.id = id;
    }

    /** The type of a core period id. */
    public static TimePeriodType convertTo(int id) {
        for (TimePeriodType t : values())
            if (t.id == id)
                return t;
        throw new IllegalArgumentException("Unknown time period type " + id);
    }

    /** The core period id of a type. */
    public static int convertFrom(TimePeriodType type) {
        return type.id;
    }
}
