package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.vo.DataPointVO;

/** Stand-in core: a source of a data point's values. */
public interface IDataPointValueSource {
    DataPointVO getVO();

    PointValueTime getPointValue();

    int getDataTypeId();
}
