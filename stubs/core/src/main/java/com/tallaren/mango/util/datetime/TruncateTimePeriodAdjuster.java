package com.tallaren.mango.util.datetime;

import java.time.DayOfWeek;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;

/** Stand-in core: truncates a time to the start of its period of the type (its day, its month, ...). */
public class TruncateTimePeriodAdjuster implements TemporalAdjuster {
    private final ChronoUnit unit;

    public TruncateTimePeriodAdjuster(int periodType, int periods) {
        this.unit = TimePeriods.unit(periodType);
    }

    @Override
    public Temporal adjustInto(Temporal temporal) {
        switch (unit) {
        case WEEKS:
            return temporal.with(ChronoField.NANO_OF_DAY, 0).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        case MONTHS:
            return temporal.with(ChronoField.NANO_OF_DAY, 0).with(ChronoField.DAY_OF_MONTH, 1);
        case YEARS:
            return temporal.with(ChronoField.NANO_OF_DAY, 0).with(ChronoField.DAY_OF_YEAR, 1);
        case DAYS:
            return temporal.with(ChronoField.NANO_OF_DAY, 0);
        default:
            long nanos = unit.getDuration().toNanos();
            return temporal.with(ChronoField.NANO_OF_DAY, temporal.getLong(ChronoField.NANO_OF_DAY) / nanos * nanos);
        }
    }
}
