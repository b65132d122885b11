package com.serotonin.m2m2.view.stats;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

/** Stand-in core: a value with its time. */
public interface IValueTime extends ITime {
    DataValue getValue();
}
