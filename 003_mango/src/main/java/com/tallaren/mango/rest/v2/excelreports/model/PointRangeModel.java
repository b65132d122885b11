/*
 * Wraps a PointRange that stores a data point by database id, exposing it by XID, name and device
 * name, with each such getter loading the point from DataPointDao on every call.
 */
package com.tallaren.mango.rest.v2.excelreports.model;

import com.tallaren.mango.excelreports.vo.PointRange;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

public class PointRangeModel extends AbstractRestModel<PointRange> {

    public PointRangeModel() {
        super(new PointRange());
    }

    public PointRangeModel(PointRange data) {
        super(data);
    }

    public String getDataPointXid() {
        // A point id with no matching point gives null here, and likewise for the name and device
        // name getters.
        DataPointVO vo = DataPointDao.getInstance().get(data.getDataPointId());
        if (vo == null) return null;
        return vo.getXid();
    }

    public void setDataPointXid(String xid) {
        // An unknown XID leaves the stored point id unchanged, so a bad XID is ignored without
        // error.
        DataPointVO vo = DataPointDao.getInstance().getByXid(xid);
        if (vo != null)
            data.setDataPointId(vo.getId());
    }

    public String getDataPointName() {
        DataPointVO vo = DataPointDao.getInstance().get(data.getDataPointId());
        if (vo == null) return null;
        return vo.getName();
    }

    public String getDataPointDeviceName() {
        DataPointVO vo = DataPointDao.getInstance().get(data.getDataPointId());
        if (vo == null) return null;
        return vo.getDeviceName();
    }

    public String getNamedRange() {
        return data.getNamedRange();
    }

    public void setNamedRange(String namedRange) {
        data.setNamedRange(namedRange);
    }
}
