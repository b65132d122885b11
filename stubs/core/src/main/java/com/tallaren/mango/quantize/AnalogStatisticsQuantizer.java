package com.tallaren.mango.quantize;

import com.serotonin.m2m2.view.stats.IValueTime;
import com.tallaren.mango.statistics.AnalogStatistics;

/** Stand-in core: numeric statistics per bucket. */
public class AnalogStatisticsQuantizer extends AbstractPointValueTimeQuantizer<AnalogStatistics> {
    public AnalogStatisticsQuantizer(BucketCalculator bucketCalculator,
            StatisticsGeneratorQuantizerCallback<AnalogStatistics> callback) {
        super(bucketCalculator, callback);
    }

    @Override
    protected AnalogStatistics createStatistics(long start, long end, IValueTime startValue) {
        return new AnalogStatistics(start, end, startValue);
    }
}
