package com.serotonin.ma.bacnet.pub;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.PublisherDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.web.dwr.PublisherEditDwr;
import com.serotonin.m2m2.web.dwr.util.DwrPermission;

import java.util.List;

/**
 * Edit DWR of the BACnet publisher: saves it with its points, each of an object type that fits its data point.
 */
public class BACnetPublisherDwr extends PublisherEditDwr {

    @DwrPermission(admin = true)
    public ProcessResult saveBACnetPublisher(int id, String name, String xid, boolean enabled,
            List<BACnetPublishedPoint> points, String localDeviceConfig) {
        ProcessResult response = new ProcessResult();
        BACnetPublisherVO vo = id == Common.NEW_ID ? new BACnetPublisherVO()
                : (BACnetPublisherVO) PublisherDao.getInstance().getPublisher(id);
        vo.setName(name);
        vo.setXid(xid);
        vo.setEnabled(enabled);
        vo.setPoints(points);
        vo.setLocalDeviceConfig(localDeviceConfig);

        for (BACnetPublishedPoint point : points) {
            DataPointVO dp = DataPointDao.getInstance().getDataPoint(point.getDataPointId(), false);
            if (dp == null)
                response.addContextualMessage("points", "validate.invalidValue");
            else if (!point.isObjectTypeValid(point.getObjectTypeId(), dp.getPointLocator().getDataTypeId(),
                    dp.getPointLocator().isSettable()))
                response.addContextualMessage("points", "mod.bacnet.pub.objectTypeDoesNotFit",
                        point.getObjectName(), dp.getExtendedName());
        }
        vo.validate(response);
        if (!response.getHasMessages()) {
            Common.runtimeManager.savePublisher(vo);
            response.addData("id", vo.getId());
        }
        return response;
    }
}
