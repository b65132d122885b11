package com.serotonin.m2m2.db.dao.nosql;

import com.serotonin.m2m2.view.stats.ITime;

/** Stand-in core: receives the rows of a NoSQL store query. */
public interface NoSQLQueryCallback {
    void entry(String storeName, long timestamp, ITime entry);
}
