package com.tallaren.mango.bigquery;

import com.tallaren.mango.db.query.BookendQueryCallback;
import com.tallaren.mango.db.query.PVTQueryCallback;
import com.serotonin.db.MappedRowCallback;
import com.serotonin.db.WideQueryCallback;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.vo.pair.LongPair;

import java.util.List;

/**
 * Every method returns a fixed value without reading or writing point data: null for objects and
 * lists, 0 for counts and times, false for booleans.
 */
public class BigQueryPointValueDao implements PointValueDao {

    /**
     * Returns null rather than the saved value, so callers using the result must handle null.
     */
    @Override
    public PointValueTime savePointValueSync(int dataPointId, PointValueTime pointValue, SetPointSource source) {
        return null;
    }

    @Override
    public void savePointValueAsync(int dataPointId, PointValueTime pointValue, SetPointSource source) {

    }

    /**
     * List queries return null, not an empty list, so check for null before iterating.
     */
    @Override
    public List<PointValueTime> getPointValues(int dataPointId, long since) {
        return null;
    }

    @Override
    public List<PointValueTime> getPointValuesBetween(int dataPointId, long since, long to) {
        return null;
    }

    @Override
    public List<PointValueTime> getPointValuesBetween(int dataPointId, long since, long to, int limit) {
        return null;
    }

    @Override
    public List<PointValueTime> getLatestPointValues(int dataPointId, int limit) {
        return null;
    }

    @Override
    public List<PointValueTime> getLatestPointValues(int dataPointId, int limit, long before) {
        return null;
    }

    /**
     * Callback-based queries return without invoking the callback, so the caller receives no rows.
     */
    @Override
    public void getLatestPointValues(List<Integer> dataPointIds, long before, boolean orderById, Integer limit,
            PVTQueryCallback<IdPointValueTime> callback) {
    }

    @Override
    public PointValueTime getLatestPointValue(int dataPointId) {
        return null;
    }

    @Override
    public PointValueTime getPointValueBefore(int dataPointId, long time) {
        return null;
    }

    @Override
    public PointValueTime getPointValueAfter(int dataPointId, long time) {
        return null;
    }

    @Override
    public PointValueTime getPointValueAt(int dataPointId, long time) {
        return null;
    }

    @Override
    public void getPointValuesBetween(int dataPointId, long from, long to, MappedRowCallback<PointValueTime> callback) {

    }

    @Override
    public void getPointValuesBetween(List<Integer> dataPointIds, long from, long to,
            MappedRowCallback<IdPointValueTime> callback) {
    }

    @Override
    public void getPointValuesBetween(List<Integer> pointIds, long since, long to, boolean orderById, Integer limit,
            PVTQueryCallback<IdPointValueTime> callback) {
    }

    @Override
    public void wideQuery(int pointId, long from, long to, WideQueryCallback<PointValueTime> callback) {

    }

    @Override
    public void wideBookendQuery(List<Integer> pointIds, long since, long to, boolean orderById, Integer limit,
            BookendQueryCallback<IdPointValueTime> callback) {
    }

    /**
     * Delete counts are always 0, so a caller cannot tell deleted rows from an empty range.
     */
    @Override
    public long deletePointValuesBetween(int dataPointId, long since, long to) {
        return 0;
    }

    @Override
    public long deletePointValuesBefore(int dataPointId, long time) {
        return 0;
    }

    /**
     * The WithoutCount variants always return false.
     */
    @Override
    public boolean deletePointValuesBeforeWithoutCount(int dataPointId, long time) {
        return false;
    }

    @Override
    public long deletePointValues(int dataPointId) {
        return 0;
    }

    @Override
    public boolean deletePointValuesWithoutCount(int dataPointId) {
        return false;
    }

    @Override
    public long deleteAllPointData() {
        return 0;
    }

    @Override
    public void deleteAllPointDataWithoutCount() {

    }

    @Override
    public long deleteOrphanedPointValues() {
        return 0;
    }

    @Override
    public void deleteOrphanedPointValuesWithoutCount() {
    }

    @Override
    public void deleteOrphanedPointValueAnnotations() {
    }

    @Override
    public long dateRangeCount(int dataPointId, long from, long to) {
        return 0;
    }

    /**
     * Times are 0 for any point, which reads as the epoch rather than as no data.
     */
    @Override
    public long getInceptionDate(int id) {
        return 0;
    }

    @Override
    public long getStartTime(List<Integer> dataPointIds) {
        return 0;
    }

    @Override
    public long getEndTime(List<Integer> dataPointIds) {
        return 0;
    }

    /**
     * Returns null, not a pair of zeros.
     */
    @Override
    public LongPair getStartAndEndTime(List<Integer> dataPointIds) {
        return null;
    }

    @Override
    public List<Long> getFiledataIds(int pointId) {
        return null;
    }

    @Override
    public void updatePointValueAsync(int dataPointId, PointValueTime pvt, SetPointSource source) {
    }

    @Override
    public PointValueTime updatePointValueSync(int dataPointId, PointValueTime pvt, SetPointSource source) {
        return null;
    }

    @Override
    public long deletePointValue(int dataPointId, long timeToDelete) {
        return 0;
    }
}
