/*
 * Each point's values sit in a TreeMap keyed by time, so saving at a time that already holds a
 * value replaces it, and the async and update methods all run the same synchronous put. Range
 * reads copy the submap under the object lock. Multi-point queries gather each point's rows, sort
 * them by time unless ordered by id (newest first for the latest-values query), and apply the
 * limit while feeding the callback.
 */
package com.serotonin.m2m2.db.dao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.db.WideQueryCallback;
import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.vo.pair.LongPair;
import com.tallaren.mango.db.query.BookendQueryCallback;
import com.tallaren.mango.db.query.PVTQueryCallback;

/**
 * Stand-in core: the core's own point value store, kept in memory. Ranges are from inclusive, to exclusive. A
 * bookend query gives every point a first and a last value (with a null value where the point has none).
 */
public class MemoryPointValueDao implements PointValueDao {
    private final Map<Integer, TreeMap<Long, PointValueTime>> values = new HashMap<>();
    /** Tells which point ids exist, for the orphan deletes; null keeps every point. */
    private final Function<Integer, Boolean> pointExists;

    public MemoryPointValueDao(Function<Integer, Boolean> pointExists) {
        this.pointExists = pointExists;
    }

    private synchronized TreeMap<Long, PointValueTime> series(int id) {
        return values.computeIfAbsent(id, k -> new TreeMap<>());
    }

    @Override
    public PointValueTime savePointValueSync(int dataPointId, PointValueTime pointValue, SetPointSource source) {
        synchronized (this) {
            series(dataPointId).put(pointValue.getTime(), pointValue);
        }
        return pointValue;
    }

    @Override
    public void savePointValueAsync(int dataPointId, PointValueTime pointValue, SetPointSource source) {
        savePointValueSync(dataPointId, pointValue, source);
    }

    @Override
    public PointValueTime updatePointValueSync(int dataPointId, PointValueTime pvt, SetPointSource source) {
        return savePointValueSync(dataPointId, pvt, source);
    }

    @Override
    public void updatePointValueAsync(int dataPointId, PointValueTime pvt, SetPointSource source) {
        savePointValueSync(dataPointId, pvt, source);
    }

    private synchronized List<PointValueTime> range(int id, long from, long to) {
        return new ArrayList<>(series(id).subMap(from, true, to, false).values());
    }

    @Override
    public List<PointValueTime> getPointValues(int dataPointId, long since) {
        return range(dataPointId, since, Long.MAX_VALUE);
    }

    @Override
    public List<PointValueTime> getPointValuesBetween(int dataPointId, long from, long to) {
        return range(dataPointId, from, to);
    }

    @Override
    public List<PointValueTime> getPointValuesBetween(int dataPointId, long from, long to, int limit) {
        List<PointValueTime> list = range(dataPointId, from, to);
        return list.size() > limit ? new ArrayList<>(list.subList(0, limit)) : list;
    }

    @Override
    public List<PointValueTime> getLatestPointValues(int dataPointId, int limit) {
        return getLatestPointValues(dataPointId, limit, Long.MAX_VALUE);
    }

    @Override
    public synchronized List<PointValueTime> getLatestPointValues(int dataPointId, int limit, long before) {
        List<PointValueTime> result = new ArrayList<>();
        for (PointValueTime pvt : series(dataPointId).headMap(before, false).descendingMap().values()) {
            if (result.size() >= limit)
                break;
            result.add(pvt);
        }
        return result;
    }

    @Override
    public void getLatestPointValues(List<Integer> dataPointIds, long before, boolean orderById, Integer limit,
            PVTQueryCallback<IdPointValueTime> callback) {
        List<IdPointValueTime> rows = new ArrayList<>();
        for (int id : dataPointIds)
            for (PointValueTime pvt : getLatestPointValues(id, limit == null ? Integer.MAX_VALUE : limit, before))
                rows.add(new IdPointValueTime(id, pvt.getValue(), pvt.getTime()));
        if (!orderById)
            rows.sort((a, b) -> Long.compare(b.getTime(), a.getTime()));
        send(rows, limit, callback);
    }

    @Override
    public synchronized PointValueTime getLatestPointValue(int dataPointId) {
        Map.Entry<Long, PointValueTime> e = series(dataPointId).lastEntry();
        return e == null ? null : e.getValue();
    }

    @Override
    public synchronized PointValueTime getPointValueBefore(int dataPointId, long time) {
        Map.Entry<Long, PointValueTime> e = series(dataPointId).lowerEntry(time);
        return e == null ? null : e.getValue();
    }

    @Override
    public synchronized PointValueTime getPointValueAfter(int dataPointId, long time) {
        Map.Entry<Long, PointValueTime> e = series(dataPointId).ceilingEntry(time);
        return e == null ? null : e.getValue();
    }

    @Override
    public synchronized PointValueTime getPointValueAt(int dataPointId, long time) {
        return series(dataPointId).get(time);
    }

    @Override
    public void getPointValuesBetween(int dataPointId, long from, long to, MappedRowCallback<PointValueTime> callback) {
        int i = 0;
        for (PointValueTime pvt : range(dataPointId, from, to))
            callback.row(pvt, i++);
    }

    @Override
    public void getPointValuesBetween(List<Integer> dataPointIds, long from, long to,
            MappedRowCallback<IdPointValueTime> callback) {
        int i = 0;
        for (IdPointValueTime pvt : rows(dataPointIds, from, to, false))
            callback.row(pvt, i++);
    }

    @Override
    public void getPointValuesBetween(List<Integer> dataPointIds, long from, long to, boolean orderById,
            Integer limit, PVTQueryCallback<IdPointValueTime> callback) {
        send(rows(dataPointIds, from, to, orderById), limit, callback);
    }

    private List<IdPointValueTime> rows(List<Integer> ids, long from, long to, boolean orderById) {
        List<IdPointValueTime> rows = new ArrayList<>();
        for (int id : ids)
            for (PointValueTime pvt : range(id, from, to))
                rows.add(new IdPointValueTime(id, pvt.getValue(), pvt.getTime()));
        if (!orderById)
            rows.sort((a, b) -> Long.compare(a.getTime(), b.getTime()));
        return rows;
    }

    private void send(List<IdPointValueTime> rows, Integer limit, PVTQueryCallback<IdPointValueTime> callback) {
        try {
            int i = 0;
            for (IdPointValueTime pvt : rows) {
                if (limit != null && i >= limit)
                    break;
                callback.row(pvt, i++);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void wideQuery(int pointId, long from, long to, WideQueryCallback<PointValueTime> callback) {
        callback.preQuery(getPointValueBefore(pointId, from));
        getPointValuesBetween(pointId, from, to, callback::row);
        callback.postQuery(getPointValueAfter(pointId, to));
    }

    @Override
    public void wideBookendQuery(List<Integer> pointIds, long from, long to, boolean orderById, Integer limit,
            BookendQueryCallback<IdPointValueTime> callback) {
        try {
            int i = 0;
            Map<Integer, PointValueTime> last = new HashMap<>();
            for (int id : pointIds) {
                PointValueTime first = getPointValueAt(id, from);
                // A value stamped exactly at from is sent with bookend false, and its row is
                // skipped below so it is not sent twice; otherwise the value before from is sent
                // as a bookend stamped at from.
                boolean bookend = first == null;
                if (first == null)
                    first = getPointValueBefore(id, from);
                callback.firstValue(new IdPointValueTime(id, first == null ? null : first.getValue(), from), i++,
                        bookend);
                if (first != null)
                    last.put(id, first);
            }
            List<IdPointValueTime> rows = rows(pointIds, from, to, orderById);
            int count = 0;
            for (IdPointValueTime row : rows) {
                if (row.getTime() == from)
                    continue;
                if (limit != null && count++ >= limit)
                    break;
                callback.row(row, i++);
                last.put(row.getId(), row);
            }
            // Every last value is a bookend stamped at to, carrying the last row sent or else the
            // first value; rows cut off by the limit do not change it.
            for (int id : pointIds)
                callback.lastValue(new IdPointValueTime(id, last.containsKey(id) ? last.get(id).getValue() : null, to),
                        i++, true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private synchronized long delete(int id, long from, long to) {
        NavigableMap<Long, PointValueTime> sub = series(id).subMap(from, true, to, false);
        long count = sub.size();
        sub.clear();
        return count;
    }

    @Override
    public long deletePointValuesBetween(int dataPointId, long from, long to) {
        return delete(dataPointId, from, to);
    }

    @Override
    public long deletePointValuesBefore(int dataPointId, long time) {
        return delete(dataPointId, Long.MIN_VALUE, time);
    }

    @Override
    public boolean deletePointValuesBeforeWithoutCount(int dataPointId, long time) {
        return deletePointValuesBefore(dataPointId, time) > 0;
    }

    @Override
    public long deletePointValues(int dataPointId) {
        return delete(dataPointId, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    @Override
    public boolean deletePointValuesWithoutCount(int dataPointId) {
        return deletePointValues(dataPointId) > 0;
    }

    @Override
    public long deletePointValue(int dataPointId, long time) {
        return delete(dataPointId, time, time + 1);
    }

    @Override
    public synchronized long deleteAllPointData() {
        long count = values.values().stream().mapToLong(Map::size).sum();
        values.clear();
        return count;
    }

    @Override
    public void deleteAllPointDataWithoutCount() {
        deleteAllPointData();
    }

    @Override
    public synchronized long deleteOrphanedPointValues() {
        long count = 0;
        for (int id : Set.copyOf(values.keySet()))
            if (pointExists != null && !pointExists.apply(id))
                count += values.remove(id).size();
        return count;
    }

    @Override
    public void deleteOrphanedPointValuesWithoutCount() {
        deleteOrphanedPointValues();
    }

    /**
     * Does nothing in this stub, which stores no annotations.
     */
    @Override
    public void deleteOrphanedPointValueAnnotations() {
    }

    @Override
    public long dateRangeCount(int dataPointId, long from, long to) {
        return range(dataPointId, from, to).size();
    }

    @Override
    public synchronized long getInceptionDate(int id) {
        TreeMap<Long, PointValueTime> s = series(id);
        return s.isEmpty() ? -1 : s.firstKey();
    }

    @Override
    public long getStartTime(List<Integer> dataPointIds) {
        LongPair p = getStartAndEndTime(dataPointIds);
        return p == null ? -1 : p.getL1();
    }

    @Override
    public long getEndTime(List<Integer> dataPointIds) {
        LongPair p = getStartAndEndTime(dataPointIds);
        return p == null ? -1 : p.getL2();
    }

    @Override
    public synchronized LongPair getStartAndEndTime(List<Integer> dataPointIds) {
        LongPair result = null;
        for (int id : dataPointIds) {
            TreeMap<Long, PointValueTime> s = series(id);
            if (s.isEmpty())
                continue;
            if (result == null)
                result = new LongPair(s.firstKey(), s.lastKey());
            result.setL1(Math.min(result.getL1(), s.firstKey()));
            result.setL2(Math.max(result.getL2(), s.lastKey()));
        }
        return result;
    }

    @Override
    public List<Long> getFiledataIds(int pointId) {
        // Always empty here, since this store keeps no file data for any point.
        return Collections.emptyList();
    }
}
