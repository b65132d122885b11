package com.tallaren.mango.db.query.appender;

/** Stand-in core: turns the values an RQL query compares a column with into the column's values. */
public interface SQLColumnQueryAppender {
    Object toColumnValue(Object value);
}
