package com.serotonin.m2m2.rt.dataImage.types;

import com.serotonin.m2m2.DataTypes;

/** Stand-in core: a multistate point value. */
public class MultistateValue extends DataValue {
    private static final long serialVersionUID = 1L;
    private final int value;

    public MultistateValue(int value) {
        this.value = value;
    }

    @Override
    public int getDataType() {
        return DataTypes.MULTISTATE;
    }

    @Override
    public Object getObjectValue() {
        return value;
    }

    @Override
    public int getIntegerValue() {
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
