package com.tallaren.mango.db.query.appender;

import com.serotonin.m2m2.util.ExportCodes;

/** Stand-in core: lets RQL compare an id column with export codes. */
public class ExportCodeColumnQueryAppender implements SQLColumnQueryAppender {
    private final ExportCodes codes;

    public ExportCodeColumnQueryAppender(ExportCodes codes) {
        this.codes = codes;
    }

    @Override
    public Object toColumnValue(Object value) {
        return value instanceof String ? codes.getId((String) value) : value;
    }
}
