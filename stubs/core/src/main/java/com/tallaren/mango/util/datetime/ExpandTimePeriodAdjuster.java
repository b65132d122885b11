package com.tallaren.mango.util.datetime;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjuster;

/** Stand-in core: moves a time on to the first whole number of periods after the reference time. */
public class ExpandTimePeriodAdjuster implements TemporalAdjuster {
    private final ZonedDateTime reference;
    private final ChronoUnit unit;
    private final int periods;

    public ExpandTimePeriodAdjuster(ZonedDateTime reference, int periodType, int periods) {
        this.reference = reference;
        this.unit = TimePeriods.unit(periodType);
        this.periods = Math.max(1, periods);
    }

    @Override
    public Temporal adjustInto(Temporal temporal) {
        ZonedDateTime time = ZonedDateTime.from(temporal);
        ZonedDateTime result = reference;
        while (result.isBefore(time))
            result = result.plus(periods, unit);
        return result.withZoneSameInstant(time.getZone());
    }
}
