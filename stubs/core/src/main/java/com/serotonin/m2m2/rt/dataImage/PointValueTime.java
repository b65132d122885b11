package com.serotonin.m2m2.rt.dataImage;

import java.io.Serializable;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.view.stats.IValueTime;

/** Stand-in core: a point value and its time. */
public class PointValueTime implements Serializable, IValueTime {
    private static final long serialVersionUID = 1L;
    private final DataValue value;
    private final long time;

    public PointValueTime(DataValue value, long time) {
        this.value = value;
        this.time = time;
    }

    public PointValueTime(double value, long time) {
        this(new NumericValue(value), time);
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public DataValue getValue() {
        return value;
    }

    /** The value of a point value, or null where there is none. */
    public static DataValue getValue(PointValueTime pvt) {
        return pvt == null ? null : pvt.getValue();
    }

    public double getDoubleValue() {
        return value.getDoubleValue();
    }

    public int getIntegerValue() {
        return value.getIntegerValue();
    }

    public boolean getBooleanValue() {
        return value.getBooleanValue();
    }

    public String getStringValue() {
        return value.getStringValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PointValueTime && time == ((PointValueTime) o).time
                && java.util.Objects.equals(value, ((PointValueTime) o).value);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time);
    }

    @Override
    public String toString() {
        return "PointValueTime(" + value + "@" + time + ")";
    }
}
