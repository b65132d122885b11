package com.serotonin.m2m2.rt.dataImage.types;

import com.serotonin.m2m2.DataTypes;

/** Stand-in core: a numeric point value. */
public class NumericValue extends DataValue {
    private static final long serialVersionUID = 1L;
    private final double value;

    public NumericValue(double value) {
        this.value = value;
    }

    @Override
    public int getDataType() {
        return DataTypes.NUMERIC;
    }

    @Override
    public Object getObjectValue() {
        return value;
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public Number numberValue() {
        return value;
    }
}
