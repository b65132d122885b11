package com.serotonin.m2m2;

import com.serotonin.m2m2.util.ExportCodes;

/** Stand-in core: the point data types. */
public class DataTypes {
    public static final int UNKNOWN = 0;
    public static final int BINARY = 1;
    public static final int MULTISTATE = 2;
    public static final int NUMERIC = 3;
    public static final int ALPHANUMERIC = 4;
    public static final int IMAGE = 5;

    public static final ExportCodes CODES = new ExportCodes();
    static {
        CODES.addElement(BINARY, "BINARY", "common.dataTypes.binary");
        CODES.addElement(MULTISTATE, "MULTISTATE", "common.dataTypes.multistate");
        CODES.addElement(NUMERIC, "NUMERIC", "common.dataTypes.numeric");
        CODES.addElement(ALPHANUMERIC, "ALPHANUMERIC", "common.dataTypes.alphanumeric");
        CODES.addElement(IMAGE, "IMAGE", "common.dataTypes.image");
    }
}
