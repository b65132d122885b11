package com.tallaren.mango.quantize;

import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.view.stats.IValueTime;
import com.serotonin.m2m2.view.stats.StatisticsGenerator;

/**
 * Stand-in core: cuts a point's values (fed in time order, as a bookend query gives them) into the buckets of its
 * calculator and hands the statistics of each bucket, every bucket up to the end time, to the callback. The value
 * in effect at a bucket's start is the start value of its statistics.
 */
public abstract class AbstractPointValueTimeQuantizer<T extends StatisticsGenerator> {
    protected final BucketCalculator bucketCalculator;
    protected final StatisticsGeneratorQuantizerCallback<T> callback;
    private final long endTime;
    private long periodFrom;
    private long periodTo;
    private T statistics;
    private IValueTime inEffect;

    public AbstractPointValueTimeQuantizer(BucketCalculator bucketCalculator,
            StatisticsGeneratorQuantizerCallback<T> callback) {
        this.bucketCalculator = bucketCalculator;
        this.callback = callback;
        this.endTime = bucketCalculator.getEndTime().toInstant().toEpochMilli();
        this.periodFrom = bucketCalculator.getStartTime().toInstant().toEpochMilli();
        this.periodTo = bucketCalculator.getNextPeriodTo().toInstant().toEpochMilli();
    }

    protected abstract T createStatistics(long start, long end, IValueTime startValue);

    /** The value at the start of the range: a bookend (the value before it) or a value at the start time. */
    public void firstValue(IdPointValueTime value, int index, boolean bookend) {
        inEffect = value.getValue() == null ? null : value;
        statistics = createStatistics(periodFrom, periodTo, inEffect);
        if (!bookend)
            row(value, index);
    }

    public void row(IdPointValueTime value, int index) {
        if (statistics == null)
            statistics = createStatistics(periodFrom, periodTo, null);
        while (value.getTime() >= periodTo && periodTo < endTime)
            nextPeriod();
        statistics.addValueTime(value);
        inEffect = value;
    }

    /** The value at the end of the range; only a value that is not a bookend is a value of the range. */
    public void lastValue(IdPointValueTime value, int index, boolean bookend) {
        if (!bookend && value.getTime() < endTime)
            row(value, index);
    }

    /** Ends the last bucket and hands on the empty buckets up to the end time. */
    public void done() {
        if (statistics == null)
            statistics = createStatistics(periodFrom, periodTo, null);
        while (periodTo < endTime)
            nextPeriod();
        statistics.done();
        callback.quantizedStatistics(statistics);
        statistics = null;
    }

    private void nextPeriod() {
        statistics.done();
        callback.quantizedStatistics(statistics);
        periodFrom = periodTo;
        periodTo = bucketCalculator.getNextPeriodTo().toInstant().toEpochMilli();
        statistics = createStatistics(periodFrom, periodTo, inEffect);
    }
}
