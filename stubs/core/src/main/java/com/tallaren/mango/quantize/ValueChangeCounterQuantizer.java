package com.tallaren.mango.quantize;

import com.serotonin.m2m2.view.stats.IValueTime;
import com.tallaren.mango.statistics.ValueChangeCounter;

/** Stand-in core: value changes per bucket. */
public class ValueChangeCounterQuantizer extends AbstractPointValueTimeQuantizer<ValueChangeCounter> {
    public ValueChangeCounterQuantizer(BucketCalculator bucketCalculator,
            StatisticsGeneratorQuantizerCallback<ValueChangeCounter> callback) {
        super(bucketCalculator, callback);
    }

    @Override
    protected ValueChangeCounter createStatistics(long start, long end, IValueTime startValue) {
        return new ValueChangeCounter(start, end, startValue);
    }
}
