package com.serotonin.m2m2.rt.dataImage.types;

import com.serotonin.m2m2.DataTypes;

/** Stand-in core: a alphanumeric point value. */
public class AlphanumericValue extends DataValue {
    private static final long serialVersionUID = 1L;
    private final String value;

    public AlphanumericValue(String value) {
        this.value = value;
    }

    @Override
    public int getDataType() {
        return DataTypes.ALPHANUMERIC;
    }

    @Override
    public Object getObjectValue() {
        return value;
    }

    @Override
    public String getStringValue() {
        return value;
    }
}
