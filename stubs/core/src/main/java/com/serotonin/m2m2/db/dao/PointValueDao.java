/*
 * Declares the operations only; the WithoutCount variants return a boolean or nothing in place of
 * a count.
 */
package com.serotonin.m2m2.db.dao;

import java.util.List;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.db.WideQueryCallback;
import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.vo.pair.LongPair;
import com.tallaren.mango.db.query.BookendQueryCallback;
import com.tallaren.mango.db.query.PVTQueryCallback;

/** Stand-in core: the store of point values. */
public interface PointValueDao {
    PointValueTime savePointValueSync(int dataPointId, PointValueTime pointValue, SetPointSource source);

    void savePointValueAsync(int dataPointId, PointValueTime pointValue, SetPointSource source);

    List<PointValueTime> getPointValues(int dataPointId, long since);

    List<PointValueTime> getPointValuesBetween(int dataPointId, long from, long to);

    List<PointValueTime> getPointValuesBetween(int dataPointId, long from, long to, int limit);

    List<PointValueTime> getLatestPointValues(int dataPointId, int limit);

    List<PointValueTime> getLatestPointValues(int dataPointId, int limit, long before);

    void getLatestPointValues(List<Integer> dataPointIds, long before, boolean orderById, Integer limit,
            PVTQueryCallback<IdPointValueTime> callback);

    PointValueTime getLatestPointValue(int dataPointId);

    PointValueTime getPointValueBefore(int dataPointId, long time);

    PointValueTime getPointValueAfter(int dataPointId, long time);

    PointValueTime getPointValueAt(int dataPointId, long time);

    void getPointValuesBetween(int dataPointId, long from, long to, MappedRowCallback<PointValueTime> callback);

    void getPointValuesBetween(List<Integer> dataPointIds, long from, long to,
            MappedRowCallback<IdPointValueTime> callback);

    void getPointValuesBetween(List<Integer> dataPointIds, long from, long to, boolean orderById, Integer limit,
            PVTQueryCallback<IdPointValueTime> callback);

    void wideQuery(int pointId, long from, long to, WideQueryCallback<PointValueTime> callback);

    void wideBookendQuery(List<Integer> pointIds, long from, long to, boolean orderById, Integer limit,
            BookendQueryCallback<IdPointValueTime> callback);

    long deletePointValuesBetween(int dataPointId, long from, long to);

    long deletePointValuesBefore(int dataPointId, long time);

    boolean deletePointValuesBeforeWithoutCount(int dataPointId, long time);

    long deletePointValues(int dataPointId);

    boolean deletePointValuesWithoutCount(int dataPointId);

    long deleteAllPointData();

    void deleteAllPointDataWithoutCount();

    long deleteOrphanedPointValues();

    void deleteOrphanedPointValuesWithoutCount();

    void deleteOrphanedPointValueAnnotations();

    long dateRangeCount(int dataPointId, long from, long to);

    long getInceptionDate(int id);

    long getStartTime(List<Integer> dataPointIds);

    long getEndTime(List<Integer> dataPointIds);

    LongPair getStartAndEndTime(List<Integer> dataPointIds);

    List<Long> getFiledataIds(int pointId);

    void updatePointValueAsync(int dataPointId, PointValueTime pvt, SetPointSource source);

    PointValueTime updatePointValueSync(int dataPointId, PointValueTime pvt, SetPointSource source);

    long deletePointValue(int dataPointId, long time);
}
