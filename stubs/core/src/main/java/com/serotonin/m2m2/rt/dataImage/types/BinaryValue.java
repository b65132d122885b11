package com.serotonin.m2m2.rt.dataImage.types;

import com.serotonin.m2m2.DataTypes;

/** Stand-in core: a binary point value. */
public class BinaryValue extends DataValue {
    private static final long serialVersionUID = 1L;
    private final boolean value;

    public BinaryValue(boolean value) {
        this.value = value;
    }

    @Override
    public int getDataType() {
        return DataTypes.BINARY;
    }

    @Override
    public Object getObjectValue() {
        return value;
    }

    @Override
    public boolean getBooleanValue() {
        return value;
    }

    @Override
    public int getIntegerValue() {
        return value ? 1 : 0;
    }

    @Override
    public double getDoubleValue() {
        return value ? 1 : 0;
    }

    @Override
    public Number numberValue() {
        return getIntegerValue();
    }
}
