package com.tallaren.mango.bigquery;

import com.serotonin.m2m2.db.dao.nosql.NoSQLDao;
import com.serotonin.m2m2.db.dao.nosql.NoSQLDataSerializer;
import com.serotonin.m2m2.db.dao.nosql.NoSQLQueryCallback;
import com.serotonin.m2m2.view.stats.ITime;

import java.util.List;

/**
 * The storage methods below leave the store unchanged and never invoke the query callback.
 */
public class BigQueryDao extends NoSQLDao {

    private final String storeName;

    public BigQueryDao(NoSQLDataSerializer dataSerializer, String storeName) {
        super(dataSerializer);
        this.storeName = storeName;
    }

    /**
     * The storeName parameter shadows the field, so inside these methods the name refers to the
     * argument, not the constructor value.
     */
    @Override
    public void storeData(String storeName, List<ITime> dataList) {

    }

    @Override
    public void storeData(String storeName, ITime data) {

    }

    @Override
    public void getData(String storeName, long start, long end, int limit, boolean reverse, NoSQLQueryCallback callback) {

    }

    @Override
    public void getData(List<String> storeNames, long start, long end, NoSQLQueryCallback callback) {

    }

    @Override
    public void deleteStore(String storeName) {
        
    }

    @Override
    public void deleteData(String storeName, long start, long end) {

    }

}
