/*
 * Abstract only; subclasses use the serializer to turn entries into bytes.
 */
package com.serotonin.m2m2.db.dao.nosql;

import java.util.List;

import com.serotonin.m2m2.view.stats.ITime;

/** Stand-in core: a time series store by name. */
public abstract class NoSQLDao {
    protected final NoSQLDataSerializer serializer;

    public NoSQLDao(NoSQLDataSerializer serializer) {
        this.serializer = serializer;
    }

    public abstract void storeData(String storeName, List<ITime> dataList);

    public abstract void storeData(String storeName, ITime data);

    public abstract void getData(String storeName, long start, long end, int limit, boolean reverse,
            NoSQLQueryCallback callback);

    public abstract void getData(List<String> storeNames, long start, long end, NoSQLQueryCallback callback);

    public abstract void deleteStore(String storeName);

    public abstract void deleteData(String storeName, long start, long end);
}
