package com.serotonin.m2m2.rt.dataSource;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.event.AlarmLevels;
import com.serotonin.m2m2.rt.event.type.DataSourceEventType;
import com.serotonin.m2m2.rt.event.type.EventType.EventTypeNames;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.event.EventTypeVO;

/**
 * Stand-in core: a running data source with its running points. The runtime manager initializes it, adds
 * its points and then calls beginPolling; adding or removing a point sets pointListChanged.
 */
public abstract class DataSourceRT<VO extends DataSourceVO<?>> {
    protected final VO vo;
    protected final List<DataPointRT> dataPoints = new CopyOnWriteArrayList<>();
    protected final ReadWriteLock pointListChangeLock = new ReentrantReadWriteLock();
    protected volatile boolean pointListChanged;

    public DataSourceRT(VO vo) {
        this.vo = vo;
    }

    public int getId() {
        return vo.getId();
    }

    public VO getVo() {
        return vo;
    }

    public String getName() {
        return vo.getName();
    }

    public void initialize() {
    }

    public void beginPolling() {
    }

    public void terminate() {
        Common.eventManager.cancelEventsForSource(EventTypeNames.DATA_SOURCE, getId());
    }

    public void joinTermination() {
    }

    public void addDataPoint(DataPointRT dataPoint) {
        pointListChangeLock.writeLock().lock();
        try {
            dataPoints.add(dataPoint);
            pointListChanged = true;
        } finally {
            pointListChangeLock.writeLock().unlock();
        }
    }

    public void removeDataPoint(DataPointRT dataPoint) {
        pointListChangeLock.writeLock().lock();
        try {
            dataPoints.remove(dataPoint);
            pointListChanged = true;
        } finally {
            pointListChangeLock.writeLock().unlock();
        }
    }

    public List<DataPointRT> getDataPoints() {
        return Collections.unmodifiableList(dataPoints);
    }

    public abstract void setPointValueImpl(DataPointRT dataPoint, PointValueTime valueTime, SetPointSource source);

    public void setPointValue(DataPointRT dataPoint, PointValueTime valueTime, SetPointSource source) {
        setPointValueImpl(dataPoint, valueTime, source);
    }

    public void relinquish(DataPointRT dataPoint) {
        throw new ShouldNeverHappenException("Not relinquishable: " + dataPoint.getVO().getXid());
    }

    /** Reads the point's value now; nothing where the data source can't. */
    public void forcePointRead(DataPointRT dataPoint) {
    }

    protected void raiseEvent(int eventId, long time, boolean rtn, TranslatableMessage message) {
        int alarmLevel = AlarmLevels.URGENT;
        for (EventTypeVO et : vo.getEventTypes())
            if (et.getTypeRef2() == eventId)
                alarmLevel = et.getAlarmLevel();
        Common.eventManager.raiseEvent(new DataSourceEventType(getId(), eventId), time, rtn, alarmLevel, message,
                Collections.singletonMap("dataSource", vo));
    }

    protected void returnToNormal(int eventId, long time) {
        Common.eventManager.returnToNormal(new DataSourceEventType(getId(), eventId), time);
    }

    protected TranslatableMessage getExceptionMessage(Exception e) {
        return new TranslatableMessage("common.default", e.getMessage() == null ? e.toString() : e.getMessage());
    }

    public Object getPersistentData() {
        return DataSourceDao.getInstance().getPersistentData(getId());
    }

    public void setPersistentData(Object data) {
        DataSourceDao.getInstance().savePersistentData(getId(), data);
    }
}
