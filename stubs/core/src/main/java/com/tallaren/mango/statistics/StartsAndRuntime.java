package com.tallaren.mango.statistics;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

/** Stand-in core: how often a value started in a period, how long it held and its share of the period. */
public class StartsAndRuntime {
    final DataValue dataValue;
    int starts;
    long runtime;
    double proportion;

    StartsAndRuntime(DataValue dataValue) {
        this.dataValue = dataValue;
    }

    public Object getValue() {
        return dataValue.getObjectValue();
    }

    public DataValue getDataValue() {
        return dataValue;
    }

    public int getStarts() {
        return starts;
    }

    /** Milliseconds. */
    public long getRuntime() {
        return runtime;
    }

    public double getProportion() {
        return proportion;
    }
}
