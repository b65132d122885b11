/*
 * Reads and writes the entries of the named stores as rows in one BigQuery table shared by every
 * store, with the store's name as a column. Each entry is written by the serializer to bytes,
 * Base64-encoded into a text column and sent in one streaming insert per call. Reads run
 * parameterized standard SQL through BigQuerySQLProxy, then decode each row back through the same
 * serializer and pass it to the callback. Deletes run as DML jobs.
 */
package com.tallaren.mango.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.TableId;
import com.serotonin.m2m2.db.dao.nosql.NoSQLDao;
import com.serotonin.m2m2.db.dao.nosql.NoSQLDataSerializer;
import com.serotonin.m2m2.db.dao.nosql.NoSQLQueryCallback;
import com.serotonin.m2m2.view.stats.ITime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The entries of the named stores in the BigQuery table nosqlData, one row per entry: the store's name,
 * the entry's time and its serializer's bytes (Base64). Ranges are from inclusive, to exclusive.
 */
public class BigQueryDao extends NoSQLDao {

    private final String storeName;
    private final BigQuery bigQuery;
    private final TableId tableId;
    private final String table;

    public BigQueryDao(BigQuery bigQuery, String dataset, NoSQLDataSerializer dataSerializer, String storeName) {
        super(dataSerializer);
        this.storeName = storeName;
        this.bigQuery = bigQuery;
        this.tableId = TableId.of(dataset, BigQuerySQLProxy.NOSQL_DATA);
        // The backquoted dataset.table name goes into the SQL text, while tableId addresses the
        // same table for streaming inserts.
        this.table = "`" + dataset + "." + BigQuerySQLProxy.NOSQL_DATA + "`";
    }

    /**
     * The where text may also carry ORDER BY and LIMIT, since it is appended as is. For each row,
     * the Base64 text is decoded and the serializer reads the bytes together with the row's ts.
     * The callback then gets the store name, the time and the object, in the order the query
     * returns them.
     */
    private void query(String where, NoSQLQueryCallback callback, Object... params) {
        for (FieldValueList row : BigQuerySQLProxy.query(bigQuery, "SELECT storeName, ts, data FROM " + table
                + " WHERE " + where, params)) {
            long ts = row.get("ts").getLongValue();
            ITime entry = serializer.getObject(new ByteArrayInputStream(Base64.getDecoder().decode(
                    row.get("data").getStringValue())), ts);
            callback.entry(row.get("storeName").getStringValue(), ts, entry);
        }
    }

    @Override
    public void storeData(String storeName, List<ITime> dataList) {
        // Every entry is encoded before anything is sent, so the whole list goes in one insert
        // request.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ITime data : dataList) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            serializer.putBytes(bytes, data, data.getTime());
            rows.add(Map.of("storeName", storeName, "ts", data.getTime(),
                    "data", Base64.getEncoder().encodeToString(bytes.toByteArray())));
        }
        // An empty list sends no request at all.
        if (!rows.isEmpty())
            BigQuerySQLProxy.insert(bigQuery, tableId, rows);
    }

    @Override
    public void storeData(String storeName, ITime data) {
        storeData(storeName, List.of(data));
    }

    @Override
    public void getData(String storeName, long start, long end, int limit, boolean reverse, NoSQLQueryCallback callback) {
        // ORDER BY comes before LIMIT, so with reverse the newest entries in the range are kept.
        // Example: start 100, end 200, limit 2, reverse gives the entries at ts 199 and 198 if
        // both exist.
        query("storeName = @store AND ts >= @from AND ts < @to ORDER BY ts" + (reverse ? " DESC" : "") + " LIMIT @limit",
                callback, "store", storeName, "from", start, "to", end, "limit", limit);
    }

    @Override
    public void getData(List<String> storeNames, long start, long end, NoSQLQueryCallback callback) {
        // An empty list of names returns without a query. Rows of several stores come out merged
        // by time, with the store name breaking ties.
        if (!storeNames.isEmpty())
            query("storeName IN UNNEST(@stores) AND ts >= @from AND ts < @to ORDER BY ts, storeName", callback,
                    "stores", storeNames, "from", start, "to", end);
    }

    @Override
    public void deleteStore(String storeName) {
        BigQuerySQLProxy.update(bigQuery, "DELETE FROM " + table + " WHERE storeName = @store", "store", storeName);
    }

    @Override
    public void deleteData(String storeName, long start, long end) {
        BigQuerySQLProxy.update(bigQuery, "DELETE FROM " + table + " WHERE storeName = @store AND ts >= @from AND ts < @to",
                "store", storeName, "from", start, "to", end);
    }

}
