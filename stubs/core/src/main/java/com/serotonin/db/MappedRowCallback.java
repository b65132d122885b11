package com.serotonin.db;

/** Stand-in core: receives each row of a query. */
public interface MappedRowCallback<T> {
    void row(T item, int index);
}
