package com.tallaren.mango.quantize;

import java.time.ZonedDateTime;

/** Stand-in core: cuts a time range into buckets. */
public interface BucketCalculator {
    ZonedDateTime getStartTime();

    ZonedDateTime getEndTime();

    /** The end of the next bucket (at most the end time); each call moves on by one bucket. */
    ZonedDateTime getNextPeriodTo();
}
