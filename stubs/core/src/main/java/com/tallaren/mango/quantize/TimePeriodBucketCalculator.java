package com.tallaren.mango.quantize;

import java.time.ZonedDateTime;

import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriodType;

/** Stand-in core: cuts a time range into buckets of a number of periods of a type (calendar periods). */
public class TimePeriodBucketCalculator implements BucketCalculator {
    private final ZonedDateTime startTime;
    private final ZonedDateTime endTime;
    private final java.time.temporal.ChronoUnit unit;
    private final int periods;
    private ZonedDateTime lastTo;

    public TimePeriodBucketCalculator(ZonedDateTime startTime, ZonedDateTime endTime, int periodType, int periods) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.unit = unit(TimePeriodType.convertTo(periodType));
        this.periods = Math.max(1, periods);
        this.lastTo = startTime;
    }

    private static java.time.temporal.ChronoUnit unit(TimePeriodType type) {
        return java.time.temporal.ChronoUnit.valueOf(type == TimePeriodType.MILLISECONDS ? "MILLIS" : type.name());
    }

    @Override
    public ZonedDateTime getStartTime() {
        return startTime;
    }

    @Override
    public ZonedDateTime getEndTime() {
        return endTime;
    }

    @Override
    public ZonedDateTime getNextPeriodTo() {
        lastTo = lastTo.plus(periods, unit);
        if (lastTo.isAfter(endTime))
            lastTo = endTime;
        return lastTo;
    }
}
