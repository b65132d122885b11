package com.serotonin.m2m2.vo.publish;

import java.io.IOException;
import java.io.Serializable;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublishedPointModel;

/** Stand-in core: a data point that a publisher publishes; in JSON the point is named by its xid. */
public abstract class PublishedPointVO implements Serializable, JsonSerializable {
    private static final long serialVersionUID = 1L;
    private int dataPointId;

    public abstract AbstractPublishedPointModel<?> asModel();

    public int getDataPointId() {
        return dataPointId;
    }

    public void setDataPointId(int dataPointId) {
        this.dataPointId = dataPointId;
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        DataPointVO dp = DataPointDao.getInstance().get(dataPointId);
        writer.writeEntry("dataPointId", dp == null ? null : dp.getXid());
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        String xid = jsonObject.getString("dataPointId");
        if (xid != null) {
            DataPointVO dp = DataPointDao.getInstance().getByXid(xid);
            if (dp == null)
                throw new TranslatableJsonException("emport.error.missingPoint", xid);
            dataPointId = dp.getId();
        }
    }
}
