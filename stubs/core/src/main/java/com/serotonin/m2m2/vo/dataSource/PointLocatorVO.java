package com.serotonin.m2m2.vo.dataSource;

import java.io.Serializable;

import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataSource.PointLocatorRT;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataPoint.PointLocatorModel;

/** Stand-in core: where a data point's value is found in its data source. */
public interface PointLocatorVO<VO extends PointLocatorVO<VO>> extends Serializable {
    int getDataTypeId();

    TranslatableMessage getConfigurationDescription();

    boolean isSettable();

    boolean isRelinquishable();

    PointLocatorRT<?> createRuntime();

    void validate(ProcessResult response, DataPointVO dpvo, DataSourceVO<?> dsvo);

    PointLocatorModel<?> asModel();
}
