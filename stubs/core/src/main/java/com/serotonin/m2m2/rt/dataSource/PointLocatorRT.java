package com.serotonin.m2m2.rt.dataSource;

import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;

/** Stand-in core: the running form of a point locator. */
public class PointLocatorRT<VO extends PointLocatorVO<?>> {
    protected final VO vo;

    public PointLocatorRT(VO vo) {
        this.vo = vo;
    }

    public VO getVo() {
        return vo;
    }

    public boolean isSettable() {
        return vo.isSettable();
    }
}
