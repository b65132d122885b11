package com.tallaren.mango.statistics;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.view.stats.IValueTime;
import com.serotonin.m2m2.view.stats.StatisticsGenerator;

/** Stand-in core: the values of a period and how often the value changed (from the start value on). */
public class ValueChangeCounter implements StatisticsGenerator {
    private final long periodStartTime;
    private final long periodEndTime;
    private final DataValue startValue;
    private DataValue firstValue;
    private Long firstTime;
    private DataValue lastValue;
    private Long lastTime;
    private int count;
    private int changes;
    private DataValue latestValue;

    public ValueChangeCounter(long periodStartTime, long periodEndTime, IValueTime startVT) {
        this.periodStartTime = periodStartTime;
        this.periodEndTime = periodEndTime;
        this.startValue = startVT == null ? null : startVT.getValue();
        this.latestValue = startValue;
    }

    @Override
    public void addValueTime(IValueTime vt) {
        DataValue value = vt.getValue();
        if (value == null)
            return;
        if (latestValue != null && !value.equals(latestValue))
            changes++;
        count++;
        if (firstValue == null) {
            firstValue = value;
            firstTime = vt.getTime();
        }
        lastValue = value;
        lastTime = vt.getTime();
        latestValue = value;
    }

    @Override
    public void done() {
    }

    @Override
    public long getPeriodStartTime() {
        return periodStartTime;
    }

    @Override
    public long getPeriodEndTime() {
        return periodEndTime;
    }

    public DataValue getStartValue() {
        return startValue;
    }

    public DataValue getFirstValue() {
        return firstValue;
    }

    public Long getFirstTime() {
        return firstTime;
    }

    public DataValue getLastValue() {
        return lastValue;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public int getCount() {
        return count;
    }

    public int getChanges() {
        return changes;
    }
}
