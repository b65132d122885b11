package com.tallaren.mango.bigquery;

import com.serotonin.m2m2.db.NoSQLProxy;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.db.dao.nosql.NoSQLDao;
import com.serotonin.m2m2.db.dao.nosql.NoSQLDataSerializer;

public class BigQuerySQLProxy extends NoSQLProxy {

    /**
     * No connection is opened here, so shutdown has nothing to release.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void shutdown() {
    }

    /**
     * Builds a new DAO on each call; no instance is shared or cached.
     */
    @Override
    public PointValueDao createPointValueDao() {
        return new BigQueryPointValueDao();
    }

    @Override
    public NoSQLDao createNoSQLDao(NoSQLDataSerializer dataSerializer, String storeName) {
        return new BigQueryDao(dataSerializer, storeName);
    }

}
