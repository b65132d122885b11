package com.serotonin.m2m2.web.mvc.rest.v1.model.publisher;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

/** Stand-in core: the REST model of a published point; the data point is named by its xid. */
public abstract class AbstractPublishedPointModel<PP extends PublishedPointVO> extends AbstractRestModel<PP> {
    public AbstractPublishedPointModel(PP data) {
        super(data);
    }

    @JsonGetter("modelType")
    public abstract String getPublisherTypeName();

    public String getDataPointXid() {
        DataPointVO dp = DataPointDao.getInstance().get(data.getDataPointId());
        return dp == null ? null : dp.getXid();
    }

    public void setDataPointXid(String xid) {
        DataPointVO dp = DataPointDao.getInstance().getByXid(xid);
        data.setDataPointId(dp == null ? Common.NEW_ID : dp.getId());
    }
}
