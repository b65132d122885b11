package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

/** Stand-in core: a point value with its point's id. */
public class IdPointValueTime extends PointValueTime {
    private static final long serialVersionUID = 1L;
    private final int id;

    public IdPointValueTime(int id, DataValue value, long time) {
        super(value, time);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
