package com.serotonin.m2m2.web.dwr;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.BasicDataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;

/**
 * Stand-in core: the base of the data source edit DWR classes. They edit the data source that the user
 * selected (data_source_edit.shtm) and its points; a valid data source or point is saved and restarted.
 */
public class DataSourceEditDwr extends ModuleDwr {
    protected void setBasicProps(DataSourceVO<?> ds, BasicDataSourceVO basic) {
        ds.setXid(basic.getXid());
        ds.setName(basic.getName());
    }

    protected ProcessResult tryDataSourceSave(DataSourceVO<?> ds) {
        ProcessResult response = new ProcessResult();
        ds.validate(response);
        if (!response.getHasMessages()) {
            Common.runtimeManager.saveDataSource(ds);
            response.addData("id", ds.getId());
        }
        return response;
    }

    /** A point of the edited data source, or a new one for Common.NEW_ID. */
    protected DataPointVO getPoint(int pointId, Object defaulter) {
        User user = Common.getHttpUser();
        DataSourceVO<?> ds = user.getEditDataSource();
        if (ds == null)
            throw new IllegalStateException("No data source is being edited");
        if (pointId != Common.NEW_ID) {
            DataPointVO dp = DataPointDao.getInstance().get(pointId);
            if (dp == null || dp.getDataSourceId() != ds.getId())
                throw new IllegalArgumentException("Data point " + pointId + " is not a point of " + ds.getXid());
            return dp;
        }
        // In this stub the defaulter argument is never used, so a new point gets only the fields
        // set below. Mango's core instead hands a new point to a non-null defaulter (its
        // setDefaultValues) before returning it.
        DataPointVO dp = new DataPointVO();
        dp.setXid(DataPointDao.getInstance().generateUniqueXid());
        dp.setDataSourceId(ds.getId());
        dp.setDataSourceXid(ds.getXid());
        dp.setDataSourceName(ds.getName());
        dp.setDataSourceTypeName(ds.getDefinition().getDataSourceTypeName());
        dp.setDeviceName(ds.getName());
        dp.setEnabled(true);
        dp.setPointLocator(ds.createPointLocator());
        return dp;
    }

    protected ProcessResult validatePoint(int id, String xid, String name, PointLocatorVO<?> locator,
            Object defaulter) {
        ProcessResult response = new ProcessResult();
        DataPointVO dp = getPoint(id, defaulter);
        dp.setXid(xid);
        dp.setName(name);
        dp.setPointLocator(locator);
        dp.validate(response);
        if (!response.getHasMessages()) {
            Common.runtimeManager.saveDataPoint(dp);
            response.addData("id", dp.getId());
        }
        return response;
    }
}
