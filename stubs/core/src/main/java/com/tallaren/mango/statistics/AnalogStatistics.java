package com.tallaren.mango.statistics;

import com.serotonin.m2m2.view.stats.IValueTime;
import com.serotonin.m2m2.view.stats.StatisticsGenerator;

/**
 * Stand-in core: statistics of the numeric values of a period. The start value (in effect at the period's start)
 * and each value hold until the next; the average is weighted by that time and the integral is in value-seconds.
 * Minimum, maximum, sum, count, first and last are of the values inside the period.
 */
public class AnalogStatistics implements StatisticsGenerator {
    private final long periodStartTime;
    private final long periodEndTime;
    private final Double startValue;
    private Double minimumValue;
    private Long minimumTime;
    private Double maximumValue;
    private Long maximumTime;
    private Double firstValue;
    private Long firstTime;
    private Double lastValue;
    private Long lastTime;
    private double sum;
    private int count;
    private Double latestValue;
    private long latestTime;
    private double integralMs;
    private long durationMs;
    private Double average;
    private Double integral;

    public AnalogStatistics(long periodStartTime, long periodEndTime, IValueTime startVT) {
        this.periodStartTime = periodStartTime;
        this.periodEndTime = periodEndTime;
        this.startValue = startVT == null || startVT.getValue() == null ? null : startVT.getValue().getDoubleValue();
        this.latestValue = startValue;
        this.latestTime = periodStartTime;
    }

    @Override
    public void addValueTime(IValueTime vt) {
        if (vt.getValue() == null)
            return;
        double value = vt.getValue().getDoubleValue();
        long time = Math.max(vt.getTime(), periodStartTime);
        hold(time);
        count++;
        sum += value;
        if (firstValue == null) {
            firstValue = value;
            firstTime = time;
        }
        lastValue = value;
        lastTime = time;
        if (minimumValue == null || value < minimumValue) {
            minimumValue = value;
            minimumTime = time;
        }
        if (maximumValue == null || value > maximumValue) {
            maximumValue = value;
            maximumTime = time;
        }
        latestValue = value;
        latestTime = time;
    }

    private void hold(long until) {
        if (latestValue != null && until > latestTime) {
            integralMs += latestValue * (until - latestTime);
            durationMs += until - latestTime;
        }
    }

    @Override
    public void done() {
        hold(periodEndTime);
        latestTime = periodEndTime;
        if (durationMs > 0) {
            average = integralMs / durationMs;
            integral = integralMs / 1000;
        } else if (count > 0) {
            average = sum / count;
            integral = 0d;
        }
    }

    @Override
    public long getPeriodStartTime() {
        return periodStartTime;
    }

    @Override
    public long getPeriodEndTime() {
        return periodEndTime;
    }

    public Double getStartValue() {
        return startValue;
    }

    public Double getMinimumValue() {
        return minimumValue;
    }

    public Long getMinimumTime() {
        return minimumTime;
    }

    public Double getMaximumValue() {
        return maximumValue;
    }

    public Long getMaximumTime() {
        return maximumTime;
    }

    /** The time weighted average, null where no value was in effect. */
    public Double getAverage() {
        return average;
    }

    public Double getIntegral() {
        return integral;
    }

    public double getSum() {
        return sum;
    }

    public int getCount() {
        return count;
    }

    public Double getFirstValue() {
        return firstValue;
    }

    public Long getFirstTime() {
        return firstTime;
    }

    public Double getLastValue() {
        return lastValue;
    }

    public Long getLastTime() {
        return lastTime;
    }

    /** The last value less the start value (or the first where there is no start value). */
    public double getDelta() {
        Double from = startValue != null ? startValue : firstValue;
        Double to = lastValue != null ? lastValue : startValue;
        return from == null || to == null ? 0 : to - from;
    }
}
