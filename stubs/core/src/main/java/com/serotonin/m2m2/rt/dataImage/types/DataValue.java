package com.serotonin.m2m2.rt.dataImage.types;

import java.io.Serializable;

import com.serotonin.m2m2.DataTypes;

/** Stand-in core: a point value of one of the data types. */
public abstract class DataValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract int getDataType();

    public abstract Object getObjectValue();

    public double getDoubleValue() {
        throw new RuntimeException(getClass().getSimpleName() + " has no double value");
    }

    public int getIntegerValue() {
        throw new RuntimeException(getClass().getSimpleName() + " has no integer value");
    }

    public boolean getBooleanValue() {
        throw new RuntimeException(getClass().getSimpleName() + " has no boolean value");
    }

    public String getStringValue() {
        return null;
    }

    public Number numberValue() {
        throw new RuntimeException(getClass().getSimpleName() + " has no number value");
    }

    /** Makes a value of the given data type from a string, as values are stored. */
    public static DataValue stringToValue(String s, int dataType) {
        if (s == null)
            return null;
        switch (dataType) {
        case DataTypes.BINARY:
            return new BinaryValue("true".equalsIgnoreCase(s) || "1".equals(s));
        case DataTypes.MULTISTATE:
            return new MultistateValue(Integer.parseInt(s));
        case DataTypes.NUMERIC:
            return new NumericValue(Double.parseDouble(s));
        case DataTypes.ALPHANUMERIC:
            return new AlphanumericValue(s);
        }
        throw new IllegalArgumentException("Unknown data type " + dataType);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getObjectValue().equals(((DataValue) o).getObjectValue());
    }

    @Override
    public int hashCode() {
        return getObjectValue().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(getObjectValue());
    }
}
