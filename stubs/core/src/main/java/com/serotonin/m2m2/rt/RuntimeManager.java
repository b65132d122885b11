/*
 * Keeps the running data sources, points and publishers in maps keyed by id; initialize marks the
 * manager started, then starts each enabled data source with its enabled points, then each enabled
 * publisher, and terminate stops publishers before data sources. Saving stops the running copy,
 * stores the object, and restarts it only once started and enabled; a point restarts only while
 * its data source runs. Stopping a data source first stops its points, then terminates it and
 * waits for it to end. Setting, relinquishing or force-reading a point that is not running throws
 * IllegalStateException. Listeners are kept per point id, whether or not the point runs.
 */
package com.serotonin.m2m2.rt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.db.dao.PublisherDao;
import com.serotonin.m2m2.rt.dataImage.DataPointListener;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.rt.publish.PublisherRT;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;

/**
 * Stand-in core: runs the enabled data sources (with their enabled points) and publishers, and restarts
 * one when it is saved. Before initialize (while the start-up configuration is imported) saving only stores.
 */
public class RuntimeManager {
    private static final Log LOG = LogFactory.getLog(RuntimeManager.class);
    private final Map<Integer, DataSourceRT<?>> dataSources = new ConcurrentHashMap<>();
    private final Map<Integer, DataPointRT> dataPoints = new ConcurrentHashMap<>();
    private final Map<Integer, PublisherRT<?>> publishers = new ConcurrentHashMap<>();
    private final Map<Integer, List<DataPointListener>> listeners = new ConcurrentHashMap<>();
    private volatile boolean started;

    public synchronized void initialize() {
        started = true;
        for (DataSourceVO<?> vo : DataSourceDao.getInstance().getAll())
            if (vo.isEnabled())
                startDataSource(vo);
        for (PublisherVO<?> vo : PublisherDao.getInstance().getPublishers())
            if (vo.isEnabled())
                startPublisher(vo);
    }

    public synchronized void terminate() {
        started = false;
        for (Integer id : new ArrayList<>(publishers.keySet()))
            stopPublisher(id);
        for (Integer id : new ArrayList<>(dataSources.keySet()))
            stopDataSource(id);
    }

    //
    // Data sources and points
    //
    public synchronized void saveDataSource(DataSourceVO<?> vo) {
        stopDataSource(vo.getId());
        DataSourceDao.getInstance().save(vo);
        if (started && vo.isEnabled())
            startDataSource(vo);
    }

    private void startDataSource(DataSourceVO<?> vo) {
        try {
            DataSourceRT<?> rt = vo.createDataSourceRT();
            rt.initialize();
            dataSources.put(vo.getId(), rt);
            for (DataPointVO dp : DataPointDao.getInstance().getDataPoints(vo.getId()))
                if (dp.isEnabled())
                    startDataPoint(dp, rt);
            rt.beginPolling();
            System.out.println("Started data source " + vo.getXid() + " (" + vo.getDefinition().getDataSourceTypeName()
                    + ", " + rt.getDataPoints().size() + " points)");
        } catch (RuntimeException e) {
            LOG.error("Data source " + vo.getXid() + " failed to start", e);
        }
    }

    public synchronized void stopDataSource(int id) {
        DataSourceRT<?> rt = dataSources.remove(id);
        if (rt == null)
            return;
        for (DataPointRT dp : new ArrayList<>(dataPoints.values()))
            if (dp.getDataSourceId() == id)
                stopDataPoint(dp.getId());
        rt.terminate();
        rt.joinTermination();
    }

    public DataSourceRT<?> getRunningDataSource(int id) {
        return dataSources.get(id);
    }

    public boolean isDataSourceRunning(int id) {
        return dataSources.containsKey(id);
    }

    public synchronized void saveDataPoint(DataPointVO vo) {
        stopDataPoint(vo.getId());
        DataPointDao.getInstance().save(vo);
        DataSourceRT<?> ds = dataSources.get(vo.getDataSourceId());
        if (ds != null && vo.isEnabled())
            startDataPoint(vo, ds);
    }

    private void startDataPoint(DataPointVO vo, DataSourceRT<?> ds) {
        DataPointRT rt = new DataPointRT(vo, vo.getPointLocator().createRuntime());
        rt.initialize();
        dataPoints.put(vo.getId(), rt);
        ds.addDataPoint(rt);
    }

    private void stopDataPoint(int id) {
        DataPointRT rt = dataPoints.remove(id);
        if (rt == null)
            return;
        DataSourceRT<?> ds = dataSources.get(rt.getDataSourceId());
        if (ds != null)
            ds.removeDataPoint(rt);
        rt.terminate();
    }

    public DataPointRT getDataPoint(int id) {
        return dataPoints.get(id);
    }

    private DataPointRT runningPoint(int id) {
        DataPointRT dp = dataPoints.get(id);
        if (dp == null)
            throw new IllegalStateException("Data point " + id + " is not running");
        return dp;
    }

    public void setDataPointValue(int dataPointId, DataValue value, SetPointSource source) {
        setDataPointValue(dataPointId, new PointValueTime(value, Common.timer.currentTimeMillis()), source);
    }

    /** Writes the value through the point's data source. */
    public void setDataPointValue(int dataPointId, PointValueTime valueTime, SetPointSource source) {
        DataPointRT dp = runningPoint(dataPointId);
        if (!dp.getVO().getPointLocator().isSettable())
            throw new IllegalStateException("Data point " + dp.getVO().getXid() + " is not settable");
        dataSources.get(dp.getDataSourceId()).setPointValue(dp, valueTime, source);
    }

    public void relinquish(int dataPointId) {
        DataPointRT dp = runningPoint(dataPointId);
        if (!dp.getVO().getPointLocator().isRelinquishable())
            throw new IllegalStateException("Data point " + dp.getVO().getXid() + " is not relinquishable");
        dataSources.get(dp.getDataSourceId()).relinquish(dp);
    }

    public void forcePointRead(int dataPointId) {
        DataPointRT dp = runningPoint(dataPointId);
        dataSources.get(dp.getDataSourceId()).forcePointRead(dp);
    }

    public void addDataPointListener(int dataPointId, DataPointListener l) {
        listeners.computeIfAbsent(dataPointId, k -> new CopyOnWriteArrayList<>()).add(l);
    }

    public void removeDataPointListener(int dataPointId, DataPointListener l) {
        listeners.getOrDefault(dataPointId, Collections.emptyList()).remove(l);
    }

    public List<DataPointListener> getDataPointListeners(int dataPointId) {
        return listeners.getOrDefault(dataPointId, Collections.emptyList());
    }

    //
    // Publishers
    //
    public synchronized void savePublisher(PublisherVO<?> vo) {
        stopPublisher(vo.getId());
        PublisherDao.getInstance().savePublisher(vo);
        if (started && vo.isEnabled())
            startPublisher(vo);
    }

    private void startPublisher(PublisherVO<?> vo) {
        try {
            PublisherRT<?> rt = vo.createPublisherRT();
            rt.initialize();
            publishers.put(vo.getId(), rt);
            System.out.println("Started publisher " + vo.getXid() + " (" + vo.getDefinition().getPublisherTypeName()
                    + ", " + vo.getPoints().size() + " points)");
        } catch (RuntimeException e) {
            LOG.error("Publisher " + vo.getXid() + " failed to start", e);
        }
    }

    public synchronized void stopPublisher(int id) {
        PublisherRT<?> rt = publishers.remove(id);
        if (rt != null)
            rt.terminate();
    }

    public PublisherRT<?> getRunningPublisher(int id) {
        return publishers.get(id);
    }
}
