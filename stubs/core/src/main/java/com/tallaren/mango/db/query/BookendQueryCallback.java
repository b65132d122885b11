package com.tallaren.mango.db.query;

import java.io.IOException;

/** Stand-in core: a point value query with the values at the start and the end of the range. */
public interface BookendQueryCallback<T> extends PVTQueryCallback<T> {
    void firstValue(T value, int index, boolean bookend) throws IOException;

    void lastValue(T value, int index, boolean bookend) throws IOException;
}
