package com.serotonin.m2m2.db;

import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.db.dao.nosql.NoSQLDao;
import com.serotonin.m2m2.db.dao.nosql.NoSQLDataSerializer;

/** Stand-in core: a NoSQL store that a module installs for point values and named stores. */
public abstract class NoSQLProxy {
    public abstract void initialize();

    public abstract void shutdown();

    public abstract PointValueDao createPointValueDao();

    public abstract NoSQLDao createNoSQLDao(NoSQLDataSerializer dataSerializer, String storeName);
}
