package com.serotonin.m2m2.module;

import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource.AbstractDataSourceModel;

/** Stand-in core: a data source type that a module registers. */
abstract public class DataSourceDefinition extends ModuleElementDefinition {
    abstract public String getDataSourceTypeName();

    abstract public String getDescriptionKey();

    abstract protected DataSourceVO<?> createDataSourceVO();

    /** The edit page of the core's user interface (not served here). */
    abstract public String getEditPagePath();

    abstract public Class<?> getDwrClass();

    abstract public Class<? extends AbstractDataSourceModel<?>> getModelClass();

    /** A new data source of this type. */
    public DataSourceVO<?> baseCreateDataSourceVO() {
        DataSourceVO<?> vo = createDataSourceVO();
        vo.setDefinition(this);
        return vo;
    }
}
