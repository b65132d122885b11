/*
 * Stores point values as one row each in the BigQuery pointValues table and answers the core's
 * point value queries from it. Every read goes through select, which builds a standard SQL query
 * with named parameters and turns each result row back into an IdPointValueTime via value.
 * Row-writing goes through row and a streaming insert, and deletes run as DML statements whose
 * affected-row counts are returned. The multi-point reads hand their rows to callbacks through
 * send, numbering them from 0. wideBookendQuery combines two selects with a per-point map to
 * report start and end bookends.
 */
package com.tallaren.mango.bigquery;

import com.tallaren.mango.db.query.BookendQueryCallback;
import com.tallaren.mango.db.query.PVTQueryCallback;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.TableId;
import com.serotonin.db.MappedRowCallback;
import com.serotonin.db.WideQueryCallback;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.vo.pair.LongPair;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Point values in the BigQuery table pointValues, one row per value: the point's id, its time in
 * milliseconds, its data type and the value (text for alphanumeric values, else a number). Ranges are
 * from inclusive, to exclusive.
 */
public class BigQueryPointValueDao implements PointValueDao {

    private final BigQuery bigQuery;
    /**
     * Used for streaming inserts, while table is the backquoted name put into SQL text.
     */
    private final TableId tableId;
    private final String table;

    public BigQueryPointValueDao(BigQuery bigQuery, String dataset) {
        this.bigQuery = bigQuery;
        this.tableId = TableId.of(dataset, BigQuerySQLProxy.POINT_VALUES);
        this.table = "`" + dataset + "." + BigQuerySQLProxy.POINT_VALUES + "`";
    }

    /**
     * A map keyed by the table's column names. Alphanumeric values fill only textPointValue and
     * every other type fills only pointValue, so the other column is left out of the row.
     */
    private static Map<String, Object> row(int dataPointId, PointValueTime pvt) {
        DataValue value = pvt.getValue();
        Map<String, Object> row = new HashMap<>();
        row.put("dataPointId", dataPointId);
        row.put("ts", pvt.getTime());
        row.put("dataType", value.getDataType());
        if (value.getDataType() == DataTypes.ALPHANUMERIC)
            row.put("textPointValue", value.getStringValue());
        else {
            // Binary, multistate and image values are stored through their double form as well, so
            // each of them comes back from pointValue.
            double d = value.getDoubleValue();
            // JSON has no number for NaN and the infinities: they go as text
            row.put("pointValue", Double.isFinite(d) ? d : String.valueOf(d));
        }
        return row;
    }

    /**
     * The inverse of row. The data type column chooses the value class, and the point id and time
     * are read from their own columns.
     */
    private static IdPointValueTime value(FieldValueList row) {
        FieldValue number = row.get("pointValue");
        DataValue value;
        switch ((int) row.get("dataType").getLongValue()) {
        case DataTypes.BINARY:
            // Any nonzero number reads as true.
            value = new BinaryValue(number.getDoubleValue() != 0);
            break;
        case DataTypes.MULTISTATE:
            // The cast drops any fraction.
            value = new MultistateValue((int) number.getDoubleValue());
            break;
        case DataTypes.ALPHANUMERIC:
            FieldValue text = row.get("textPointValue");
            // A null text column yields an alphanumeric value holding null rather than failing.
            value = new AlphanumericValue(text.isNull() ? null : text.getStringValue());
            break;
        // Numeric values and every type not listed above, images among them, come back as a
        // NumericValue of the stored number.
        default:
            value = new NumericValue(number.getDoubleValue());
        }
        return new IdPointValueTime((int) row.get("dataPointId").getLongValue(), value, row.get("ts").getLongValue());
    }

    private List<IdPointValueTime> select(String where, Object... params) {
        List<IdPointValueTime> list = new ArrayList<>();
        // The alias v lets the correlated subquery in wideBookendQuery refer to the outer row.
        for (FieldValueList row : BigQuerySQLProxy.query(bigQuery, "SELECT dataPointId, ts, dataType, pointValue, "
                + "textPointValue FROM " + table + " v WHERE " + where, params))
            list.add(value(row));
        return list;
    }

    private PointValueTime first(String where, Object... params) {
        // LIMIT 1 is appended after any ORDER BY in the where text, so the result is the first row
        // in that order, or null when nothing matches.
        List<IdPointValueTime> list = select(where + " LIMIT 1", params);
        return list.isEmpty() ? null : list.get(0);
    }

    private long delete(String where, Object... params) {
        // The result is the DML affected-row count reported by the job.
        return BigQuerySQLProxy.update(bigQuery, "DELETE FROM " + table + " WHERE " + where, params);
    }

    /**
     * The sort key chooses whether rows come grouped per point or merged across points by time,
     * with the other column breaking ties.
     */
    private static String order(boolean orderById) {
        return orderById ? " ORDER BY dataPointId, ts" : " ORDER BY ts, dataPointId";
    }

    private static int limit(Integer limit) {
        // A null limit means no practical cap.
        return limit == null ? Integer.MAX_VALUE : limit;
    }

    /**
     * The index counts rows from 0 in list order. An IOException from the callback stops delivery
     * and is rethrown unchecked.
     */
    private static void send(List<IdPointValueTime> rows, PVTQueryCallback<IdPointValueTime> callback) {
        try {
            int i = 0;
            for (IdPointValueTime row : rows)
                callback.row(row, i++);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public PointValueTime savePointValueSync(int dataPointId, PointValueTime pointValue, SetPointSource source) {
        // One streaming insert per value. The source is not stored.
        BigQuerySQLProxy.insert(bigQuery, tableId, List.of(row(dataPointId, pointValue)));
        return pointValue;
    }

    @Override
    public void savePointValueAsync(int dataPointId, PointValueTime pointValue, SetPointSource source) {
        // Runs synchronously: the insert is done before this returns.
        savePointValueSync(dataPointId, pointValue, source);
    }

    @Override
    public List<PointValueTime> getPointValues(int dataPointId, long since) {
        // Long.MAX_VALUE as the exclusive end takes every value from since onward.
        return getPointValuesBetween(dataPointId, since, Long.MAX_VALUE);
    }

    @Override
    public List<PointValueTime> getPointValuesBetween(int dataPointId, long since, long to) {
        return getPointValuesBetween(dataPointId, since, to, Integer.MAX_VALUE);
    }

    @Override
    public List<PointValueTime> getPointValuesBetween(int dataPointId, long since, long to, int limit) {
        // The copy turns the List<IdPointValueTime> into the declared List<PointValueTime>, and
        // the rows come oldest first.
        return new ArrayList<>(select("dataPointId = @id AND ts >= @from AND ts < @to ORDER BY ts LIMIT @limit",
                "id", dataPointId, "from", since, "to", to, "limit", limit));
    }

    @Override
    public List<PointValueTime> getLatestPointValues(int dataPointId, int limit) {
        return getLatestPointValues(dataPointId, limit, Long.MAX_VALUE);
    }

    @Override
    public List<PointValueTime> getLatestPointValues(int dataPointId, int limit, long before) {
        // Newest first, all strictly before the given time.
        return new ArrayList<>(select("dataPointId = @id AND ts < @to ORDER BY ts DESC LIMIT @limit",
                "id", dataPointId, "to", before, "limit", limit));
    }

    @Override
    public void getLatestPointValues(List<Integer> dataPointIds, long before, boolean orderById, Integer limit,
            PVTQueryCallback<IdPointValueTime> callback) {
        // The limit caps the total rows across all points, not the rows of each point. With
        // orderById, each point's rows run newest first.
        if (!dataPointIds.isEmpty())
            send(select("dataPointId IN UNNEST(@ids) AND ts < @to ORDER BY "
                    + (orderById ? "dataPointId, ts DESC" : "ts DESC, dataPointId") + " LIMIT @limit",
                    "ids", dataPointIds, "to", before, "limit", limit(limit)), callback);
    }

    @Override
    public PointValueTime getLatestPointValue(int dataPointId) {
        return first("dataPointId = @id ORDER BY ts DESC", "id", dataPointId);
    }

    @Override
    public PointValueTime getPointValueBefore(int dataPointId, long time) {
        // Strictly before time, newest first.
        return first("dataPointId = @id AND ts < @t ORDER BY ts DESC", "id", dataPointId, "t", time);
    }

    @Override
    public PointValueTime getPointValueAfter(int dataPointId, long time) {
        // At or after time, oldest first.
        return first("dataPointId = @id AND ts >= @t ORDER BY ts", "id", dataPointId, "t", time);
    }

    @Override
    public PointValueTime getPointValueAt(int dataPointId, long time) {
        // Matches only the exact millisecond.
        return first("dataPointId = @id AND ts = @t", "id", dataPointId, "t", time);
    }

    @Override
    public void getPointValuesBetween(int dataPointId, long from, long to, MappedRowCallback<PointValueTime> callback) {
        int i = 0;
        // Loads the whole range into a list first, then calls the callback with indexes from 0.
        for (PointValueTime pvt : getPointValuesBetween(dataPointId, from, to))
            callback.row(pvt, i++);
    }

    @Override
    public void getPointValuesBetween(List<Integer> dataPointIds, long from, long to,
            MappedRowCallback<IdPointValueTime> callback) {
        // The method reference adapts the MappedRowCallback to a PVTQueryCallback, using time
        // order and no limit.
        getPointValuesBetween(dataPointIds, from, to, false, null, callback::row);
    }

    @Override
    public void getPointValuesBetween(List<Integer> pointIds, long since, long to, boolean orderById, Integer limit,
            PVTQueryCallback<IdPointValueTime> callback) {
        if (!pointIds.isEmpty())
            send(select("dataPointId IN UNNEST(@ids) AND ts >= @from AND ts < @to" + order(orderById)
                    + " LIMIT @limit", "ids", pointIds, "from", since, "to", to, "limit", limit(limit)), callback);
    }

    @Override
    public void wideQuery(int pointId, long from, long to, WideQueryCallback<PointValueTime> callback) {
        // The callback gets the latest value before from, then the values in [from, to), then the
        // first value at or after to. Either bookend is null when no such value exists.
        callback.preQuery(getPointValueBefore(pointId, from));
        getPointValuesBetween(pointId, from, to, callback::row);
        callback.postQuery(getPointValueAfter(pointId, to));
    }

    /**
     * Per point, the value at the start (bookend when it is the latest one before the start), then the
     * values after the start in time order, then per point the last value seen, at the end (bookend).
     */
    @Override
    public void wideBookendQuery(List<Integer> pointIds, long since, long to, boolean orderById, Integer limit,
            BookendQueryCallback<IdPointValueTime> callback) {
        if (pointIds.isEmpty())
            return;
        Map<Integer, PointValueTime> last = new HashMap<>();
        // The correlated subquery picks, for each point, the row or rows at its greatest ts that
        // is at or before since. When several rows share that time, the one read last stays in the
        // map.
        for (IdPointValueTime start : select("dataPointId IN UNNEST(@ids) AND ts = (SELECT MAX(m.ts) AS maxTs FROM "
                + table + " m WHERE m.dataPointId = v.dataPointId AND m.ts <= @from)", "ids", pointIds, "from", since))
            last.put(start.getId(), start);
        try {
            int i = 0;
            for (int id : pointIds) {
                // Each point gets a first value stamped at since, holding null when it has no
                // earlier value. Example: since 1000 and the latest row at 950 gives a value at
                // 1000 flagged as bookend. A row at exactly 1000 gives the same value flagged as a
                // real value.
                PointValueTime first = last.get(id);
                callback.firstValue(new IdPointValueTime(id, first == null ? null : first.getValue(), since), i++,
                        first == null || first.getTime() != since);
            }
            // ts > from leaves out rows at since, because they were already sent as first values.
            // The index i runs on across all three phases.
            for (IdPointValueTime row : select("dataPointId IN UNNEST(@ids) AND ts > @from AND ts < @to"
                    + order(orderById) + " LIMIT @limit", "ids", pointIds, "from", since, "to", to, "limit", limit(limit))) {
                callback.row(row, i++);
                // Keeps the latest value seen per point, which becomes its end bookend.
                last.put(row.getId(), row);
            }
            // Each point ends with a value stamped at to, always flagged as bookend. Its value is
            // the start value when no row fell inside the range, and null when the point has no
            // value at all.
            for (int id : pointIds)
                callback.lastValue(new IdPointValueTime(id, last.containsKey(id) ? last.get(id).getValue() : null, to),
                        i++, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public long deletePointValuesBetween(int dataPointId, long since, long to) {
        return delete("dataPointId = @id AND ts >= @from AND ts < @to", "id", dataPointId, "from", since, "to", to);
    }

    @Override
    public long deletePointValuesBefore(int dataPointId, long time) {
        return delete("dataPointId = @id AND ts < @to", "id", dataPointId, "to", time);
    }

    @Override
    public boolean deletePointValuesBeforeWithoutCount(int dataPointId, long time) {
        // True when at least one row was deleted.
        return deletePointValuesBefore(dataPointId, time) > 0;
    }

    @Override
    public long deletePointValues(int dataPointId) {
        return delete("dataPointId = @id", "id", dataPointId);
    }

    @Override
    public boolean deletePointValuesWithoutCount(int dataPointId) {
        return deletePointValues(dataPointId) > 0;
    }

    @Override
    public long deleteAllPointData() {
        // A condition of TRUE matches every row, because the DML statement needs a WHERE clause.
        return delete("TRUE");
    }

    @Override
    public void deleteAllPointDataWithoutCount() {
        deleteAllPointData();
    }

    /**
     * Deletes the values of the points that the core's dataPoints table does not hold. Where the core keeps
     * no such table, every point is kept.
     */
    @Override
    public long deleteOrphanedPointValues() {
        // Looks the table up in the core database's INFORMATION_SCHEMA before selecting from it.
        if (Common.databaseProxy.getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES "
                + "WHERE UPPER(TABLE_NAME) = 'DATAPOINTS'", Integer.class) == 0)
            return 0;
        List<Integer> ids = Common.databaseProxy.getJdbcTemplate().queryForList("SELECT id FROM dataPoints", Integer.class);
        // An empty dataPoints table deletes everything. Otherwise, rows whose point id is not in
        // the list are deleted.
        return ids.isEmpty() ? deleteAllPointData() : delete("dataPointId NOT IN UNNEST(@ids)", "ids", ids);
    }

    @Override
    public void deleteOrphanedPointValuesWithoutCount() {
        deleteOrphanedPointValues();
    }

    /**
     * Nothing to do: no annotation is kept apart from its value here.
     */
    @Override
    public void deleteOrphanedPointValueAnnotations() {
    }

    @Override
    public long dateRangeCount(int dataPointId, long from, long to) {
        // COUNT(*) returns exactly one row even when nothing matches, so next() always has a row.
        return BigQuerySQLProxy.query(bigQuery, "SELECT COUNT(*) AS n FROM " + table
                + " WHERE dataPointId = @id AND ts >= @from AND ts < @to", "id", dataPointId, "from", from, "to", to)
                .iterator().next().get("n").getLongValue();
    }

    /**
     * Times are -1 where there is no value.
     */
    @Override
    public long getInceptionDate(int id) {
        return getStartTime(List.of(id));
    }

    @Override
    public long getStartTime(List<Integer> dataPointIds) {
        LongPair p = getStartAndEndTime(dataPointIds);
        // Both the start and end times come from one MIN/MAX query, and only one of them is kept.
        return p == null ? -1 : p.getL1();
    }

    @Override
    public long getEndTime(List<Integer> dataPointIds) {
        LongPair p = getStartAndEndTime(dataPointIds);
        return p == null ? -1 : p.getL2();
    }

    /**
     * Returns null where there is no value.
     */
    @Override
    public LongPair getStartAndEndTime(List<Integer> dataPointIds) {
        if (dataPointIds.isEmpty())
            return null;
        // MIN and MAX over no rows still give one row, with both columns NULL, which the check
        // below turns into null.
        FieldValueList row = BigQuerySQLProxy.query(bigQuery, "SELECT MIN(ts) AS startTs, MAX(ts) AS endTs FROM "
                + table + " WHERE dataPointId IN UNNEST(@ids)", "ids", dataPointIds).iterator().next();
        return row.get("startTs").isNull() ? null
                : new LongPair(row.get("startTs").getLongValue(), row.get("endTs").getLongValue());
    }

    /**
     * The ids of the files of an image point's values, which keep their file's id as their number.
     */
    @Override
    public List<Long> getFiledataIds(int pointId) {
        List<Long> ids = new ArrayList<>();
        // Each distinct stored number of the point's image values is read back as an integer id.
        for (FieldValueList row : BigQuerySQLProxy.query(bigQuery, "SELECT DISTINCT CAST(pointValue AS INT64) AS id FROM "
                + table + " WHERE dataPointId = @id AND dataType = @type", "id", pointId, "type", DataTypes.IMAGE))
            ids.add(row.get("id").getLongValue());
        return ids;
    }

    @Override
    public void updatePointValueAsync(int dataPointId, PointValueTime pvt, SetPointSource source) {
        updatePointValueSync(dataPointId, pvt, source);
    }

    /**
     * Replaces the value at the same time.
     */
    @Override
    public PointValueTime updatePointValueSync(int dataPointId, PointValueTime pvt, SetPointSource source) {
        // Every row of the point at that time is removed first, then one row is inserted, as two
        // separate requests.
        deletePointValue(dataPointId, pvt.getTime());
        return savePointValueSync(dataPointId, pvt, source);
    }

    @Override
    public long deletePointValue(int dataPointId, long timeToDelete) {
        return delete("dataPointId = @id AND ts = @t", "id", dataPointId, "t", timeToDelete);
    }
}
