package com.serotonin.m2m2.rt.script;

import com.serotonin.m2m2.vo.DataPointVO;

/** Stand-in core: a data point's properties for templates and scripts. */
public class DataPointWrapper {
    private final DataPointVO vo;
    private final Object wrapper;

    public DataPointWrapper(DataPointVO vo, Object wrapper) {
        this.vo = vo;
        this.wrapper = wrapper;
    }

    public String getXid() {
        return vo.getXid();
    }

    public String getName() {
        return vo.getName();
    }

    public String getDeviceName() {
        return vo.getDeviceName();
    }

    public String getExtendedName() {
        return vo.getExtendedName();
    }

    public Object getWrapper() {
        return wrapper;
    }
}
