package com.serotonin.m2m2.rt.publish;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.rt.dataImage.DataPointListener;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;

/** Stand-in core: a running published point; it hands each new value of its data point to its publisher. */
public class PublishedPointRT<T extends PublishedPointVO> implements DataPointListener {
    private final T vo;
    private final PublisherRT<T> parent;

    public PublishedPointRT(T vo, PublisherRT<T> parent) {
        this.vo = vo;
        this.parent = parent;
        Common.runtimeManager.addDataPointListener(vo.getDataPointId(), this);
    }

    public T getVo() {
        return vo;
    }

    @Override
    public void pointUpdated(PointValueTime newValue) {
        parent.publish(vo, newValue);
    }

    public void terminate() {
        Common.runtimeManager.removeDataPointListener(vo.getDataPointId(), this);
    }
}
