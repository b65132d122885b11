package com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

/** Stand-in core: the REST model of a data source; "modelType" is its data source type. */
public abstract class AbstractDataSourceModel<T extends DataSourceVO<?>> extends AbstractRestModel<T> {
    public AbstractDataSourceModel(T data) {
        super(data);
    }

    @JsonGetter("modelType")
    public String getModelType() {
        return data.getDefinition().getDataSourceTypeName();
    }

    public String getXid() {
        return data.getXid();
    }

    public void setXid(String xid) {
        data.setXid(xid);
    }

    public String getName() {
        return data.getName();
    }

    public void setName(String name) {
        data.setName(name);
    }

    public boolean isEnabled() {
        return data.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        data.setEnabled(enabled);
    }
}
