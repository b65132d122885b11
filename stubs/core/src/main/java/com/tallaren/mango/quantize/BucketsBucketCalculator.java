package com.tallaren.mango.quantize;

import java.time.ZonedDateTime;

/** Stand-in core: cuts a time range into a number of equal buckets. */
public class BucketsBucketCalculator implements BucketCalculator {
    private final ZonedDateTime startTime;
    private final ZonedDateTime endTime;
    private final long bucketMs;
    private ZonedDateTime lastTo;

    public BucketsBucketCalculator(ZonedDateTime startTime, ZonedDateTime endTime, int buckets) {
        this.startTime = startTime;
        this.endTime = endTime;
        long duration = endTime.toInstant().toEpochMilli() - startTime.toInstant().toEpochMilli();
        this.bucketMs = Math.max(1, duration / Math.max(1, buckets));
        this.lastTo = startTime;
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
        lastTo = lastTo.plusNanos(bucketMs * 1000000);
        if (lastTo.isAfter(endTime) || endTime.toInstant().toEpochMilli() - lastTo.toInstant().toEpochMilli() < bucketMs)
            lastTo = endTime;
        return lastTo;
    }
}
