package com.serotonin.m2m2.rt.dataImage.types;

import com.serotonin.m2m2.DataTypes;

/** Stand-in core: an image point value, kept as the name of its file. */
public class ImageValue extends DataValue {
    private static final long serialVersionUID = 1L;
    private final String filename;

    public ImageValue(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public int getDataType() {
        return DataTypes.IMAGE;
    }

    @Override
    public Object getObjectValue() {
        return filename;
    }
}
