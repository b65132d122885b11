/*
 * Registers the BACnet MS/TP data source type. It gives the type its name and description key,
 * supplies a new BACnetMSTPDataSourceVO when a data source is created, and points the editor at
 * its JSP page, DWR class and REST model.
 */
package com.serotonin.ma.bacnet.mstp;

import com.serotonin.m2m2.module.DataSourceDefinition;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource.AbstractDataSourceModel;
import com.serotonin.ma.bacnet.BACnetEditDwr;

/**
 * Registers the BACnet MS/TP data source type.
 */
public class BACnetMSTPDataSourceDefinition extends DataSourceDefinition {
    /**
     * The type name each MS/TP data source is stored under; the test's config.json selects it with
     * "type": "BACNET_MSTP".
     */
    public static final String TYPE_NAME = "BACNET_MSTP";

    @Override
    public String getDataSourceTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getDescriptionKey() {
        return "dsEdit.bacnetMstp";
    }

    @Override
    protected DataSourceVO<?> createDataSourceVO() {
        return new BACnetMSTPDataSourceVO();
    }

    @Override
    public String getEditPagePath() {
        return "web/editBACnetMstp.jsp";
    }

    @Override
    public Class<?> getDwrClass() {
        // The same edit DWR class that the IP type returns.
        return BACnetEditDwr.class;
    }

    @Override
    public Class<? extends AbstractDataSourceModel<?>> getModelClass() {
        return BACnetMSTPDataSourceModel.class;
    }
}
