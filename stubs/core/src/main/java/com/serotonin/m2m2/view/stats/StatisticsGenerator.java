package com.serotonin.m2m2.view.stats;

/** Stand-in core: statistics of the values of a period, fed in time order. */
public interface StatisticsGenerator {
    void addValueTime(IValueTime vt);

    /** Ends the period: the last value holds until its end. */
    void done();

    long getPeriodStartTime();

    long getPeriodEndTime();
}
