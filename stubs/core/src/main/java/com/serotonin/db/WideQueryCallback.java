package com.serotonin.db;

/** Stand-in core: receives the value before a range, the range's rows and the value after it. */
public interface WideQueryCallback<T> {
    void preQuery(T value);

    void row(T value, int index);

    void postQuery(T value);
}
