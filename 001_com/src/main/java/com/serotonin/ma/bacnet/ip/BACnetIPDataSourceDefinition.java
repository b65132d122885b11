/*
 * Registers the BACnet/IP data source type. It gives the type its name and description key,
 * supplies a new BACnetIPDataSourceVO when a data source is created, and points the editor at its
 * JSP page, its DWR class and its REST model.
 */
package com.serotonin.ma.bacnet.ip;

import com.serotonin.m2m2.module.DataSourceDefinition;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource.AbstractDataSourceModel;
import com.serotonin.ma.bacnet.BACnetEditDwr;

/**
 * Registers the BACnet/IP data source type.
 */
public class BACnetIPDataSourceDefinition extends DataSourceDefinition {
    /**
     * The type name each data source of this kind is stored under; config.json in the test selects
     * it with "type": "BACNET_IP".
     */
    public static final String TYPE_NAME = "BACNET_IP";

    @Override
    public String getDataSourceTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getDescriptionKey() {
        return "dsEdit.bacnetIp";
    }

    @Override
    protected DataSourceVO<?> createDataSourceVO() {
        return new BACnetIPDataSourceVO();
    }

    @Override
    public String getEditPagePath() {
        return "web/editBACnetIp.jsp";
    }

    @Override
    public Class<?> getDwrClass() {
        return BACnetEditDwr.class;
    }

    @Override
    public Class<? extends AbstractDataSourceModel<?>> getModelClass() {
        return BACnetIPDataSourceModel.class;
    }
}
