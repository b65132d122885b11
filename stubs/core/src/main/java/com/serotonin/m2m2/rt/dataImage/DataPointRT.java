package com.serotonin.m2m2.rt.dataImage;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.rt.dataSource.PointLocatorRT;
import com.serotonin.m2m2.vo.DataPointVO;

/**
 * Stand-in core: a running data point. Each new value is saved in the point value store and, unless it is
 * older than the latest, becomes the latest and goes to the point's listeners (the publishers).
 */
public class DataPointRT implements IDataPointValueSource {
    public static final String ATTR_UNRELIABLE = "UNRELIABLE";
    private final DataPointVO vo;
    private final PointLocatorRT<?> pointLocator;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private volatile PointValueTime pointValue;

    public DataPointRT(DataPointVO vo, PointLocatorRT<?> pointLocator) {
        this.vo = vo;
        this.pointLocator = pointLocator;
    }

    public void initialize() {
        pointValue = Common.databaseProxy.newPointValueDao().getLatestPointValue(vo.getId());
        RealTimeDataPointValueCache.instance.add(this);
    }

    public void terminate() {
        RealTimeDataPointValueCache.instance.remove(this);
    }

    public void updatePointValue(PointValueTime newValue) {
        updatePointValue(newValue, true);
    }

    public void updatePointValue(PointValueTime newValue, boolean async) {
        savePointValue(newValue, null, async);
    }

    /** A value that was set (written to the data source) from the given source. */
    public void setPointValue(PointValueTime newValue, SetPointSource source) {
        savePointValue(newValue, source, false);
    }

    /**
     * In this stub every value is stored whatever the point's logging settings, unlike the Mango
     * core, which stores a value according to the point's logging type (for example only on
     * change, or at an interval).
     */
    private void savePointValue(PointValueTime newValue, SetPointSource source, boolean async) {
        Objects.requireNonNull(newValue.getValue(), "value of " + vo.getXid());
        PointValueDao dao = Common.databaseProxy.newPointValueDao();
        if (async)
            dao.savePointValueAsync(vo.getId(), newValue, source);
        else
            dao.savePointValueSync(vo.getId(), newValue, source);
        synchronized (this) {
            if (pointValue != null && newValue.getTime() < pointValue.getTime())
                return;
            pointValue = newValue;
        }
        for (DataPointListener l : Common.runtimeManager.getDataPointListeners(vo.getId()))
            l.pointUpdated(newValue);
    }

    @Override
    public PointValueTime getPointValue() {
        return pointValue;
    }

    public int getId() {
        return vo.getId();
    }

    @Override
    public DataPointVO getVO() {
        return vo;
    }

    @Override
    public int getDataTypeId() {
        return vo.getPointLocator().getDataTypeId();
    }

    public int getDataSourceId() {
        return vo.getDataSourceId();
    }

    @SuppressWarnings("unchecked")
    public <T extends PointLocatorRT<?>> T getPointLocator() {
        return (T) pointLocator;
    }

    public void setAttribute(String key, Object value) {
        if (value == null)
            attributes.remove(key);
        else
            attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
