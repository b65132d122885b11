package com.tallaren.mango.db.query;

import java.io.IOException;

/** Stand-in core: receives each point value of a query. */
public interface PVTQueryCallback<T> {
    void row(T value, int index) throws IOException;
}
