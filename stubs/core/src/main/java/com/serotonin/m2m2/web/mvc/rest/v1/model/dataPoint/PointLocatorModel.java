package com.serotonin.m2m2.web.mvc.rest.v1.model.dataPoint;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

/**
 * Stand-in core: the REST model of a point locator; "modelType" is the type name that its ModelDefinition
 * registers, by which a point's JSON finds the model.
 */
public abstract class PointLocatorModel<T extends PointLocatorVO<?>> extends AbstractRestModel<T> {
    public PointLocatorModel(T data) {
        super(data);
    }

    @JsonGetter("modelType")
    public abstract String getTypeName();

    @JsonGetter("dataType")
    public String getDataTypeCode() {
        return DataTypes.CODES.getCode(data.getDataTypeId());
    }

    @JsonGetter("settable")
    public boolean isSettable() {
        return data.isSettable();
    }
}
