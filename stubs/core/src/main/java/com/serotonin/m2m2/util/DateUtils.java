package com.serotonin.m2m2.util;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Period;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: date helpers, and date arithmetic by the core's period types. */
public class DateUtils {
    public static Period getPeriod(int periodType, int periods) {
        switch (periodType) {
        case Common.TimePeriods.MILLISECONDS:
            return Period.millis(periods);
        case Common.TimePeriods.SECONDS:
            return Period.seconds(periods);
        case Common.TimePeriods.MINUTES:
            return Period.minutes(periods);
        case Common.TimePeriods.HOURS:
            return Period.hours(periods);
        case Common.TimePeriods.DAYS:
            return Period.days(periods);
        case Common.TimePeriods.WEEKS:
            return Period.weeks(periods);
        case Common.TimePeriods.MONTHS:
            return Period.months(periods);
        case Common.TimePeriods.YEARS:
            return Period.years(periods);
        }
        throw new IllegalArgumentException("Unknown period type " + periodType);
    }

    public static DateTime minus(DateTime time, int periodType, int periods) {
        return time.minus(getPeriod(periodType, periods));
    }

    /** The start of the period of the type that the time is in. */
    public static DateTime truncateDateTime(DateTime time, int periodType) {
        switch (periodType) {
        case Common.TimePeriods.MILLISECONDS:
            return time;
        case Common.TimePeriods.SECONDS:
            return time.secondOfMinute().roundFloorCopy();
        case Common.TimePeriods.MINUTES:
            return time.minuteOfHour().roundFloorCopy();
        case Common.TimePeriods.HOURS:
            return time.hourOfDay().roundFloorCopy();
        case Common.TimePeriods.DAYS:
            return time.dayOfMonth().roundFloorCopy();
        case Common.TimePeriods.WEEKS:
            return time.weekOfWeekyear().roundFloorCopy();
        case Common.TimePeriods.MONTHS:
            return time.monthOfYear().roundFloorCopy();
        case Common.TimePeriods.YEARS:
            return time.year().roundFloorCopy();
        }
        throw new IllegalArgumentException("Unknown period type " + periodType);
    }

    /** A duration in its largest whole unit, e.g. 600000 ms is "10 minutes". */
    public static TranslatableMessage getDuration(long millis) {
        if (millis % TimeUnit.DAYS.toMillis(1) == 0 && millis > 0)
            return new TranslatableMessage("common.duration.days", millis / TimeUnit.DAYS.toMillis(1));
        if (millis % TimeUnit.HOURS.toMillis(1) == 0 && millis > 0)
            return new TranslatableMessage("common.duration.hours", millis / TimeUnit.HOURS.toMillis(1));
        if (millis % TimeUnit.MINUTES.toMillis(1) == 0 && millis > 0)
            return new TranslatableMessage("common.duration.minutes", millis / TimeUnit.MINUTES.toMillis(1));
        if (millis % 1000 == 0)
            return new TranslatableMessage("common.duration.seconds", millis / 1000);
        return new TranslatableMessage("common.duration.millis", millis);
    }
}
