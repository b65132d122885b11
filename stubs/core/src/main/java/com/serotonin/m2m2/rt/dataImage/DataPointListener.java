package com.serotonin.m2m2.rt.dataImage;

/** Stand-in core: is told of each new value of a data point (see RuntimeManager.addDataPointListener). */
public interface DataPointListener {
    void pointUpdated(PointValueTime newValue);
}
