/*
 * Saves an edited BACnet publisher from its DWR edit page. The form fields are copied onto the
 * publisher held as the user's edit publisher. The save is refused if any point's object type does
 * not fit its data point; otherwise it goes to the common publisher save.
 */
package com.serotonin.ma.bacnet.pub;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.web.dwr.PublisherEditDwr;
import com.serotonin.m2m2.web.dwr.util.DwrPermission;

import java.util.List;

/**
 * Edit DWR of the BACnet publisher (the one the user edits): saves it with its points, each of an object type that
 * fits its data point.
 */
public class BACnetPublisherDwr extends PublisherEditDwr {

    @DwrPermission(admin = true)
    public ProcessResult saveBACnetPublisher(String name, String xid, boolean enabled,
            List<BACnetPublishedPoint> points, String localDeviceConfig) {
        // The publisher comes from the HTTP user, so the test loads publisher_edit.shtm before
        // calling this.
        BACnetPublisherVO vo = (BACnetPublisherVO) Common.getHttpUser().getEditPublisher();
        vo.setName(name);
        vo.setXid(xid);
        vo.setEnabled(enabled);
        vo.setPoints(points);
        vo.setLocalDeviceConfig(localDeviceConfig);

        for (BACnetPublishedPoint point : points) {
            DataPointVO dp = DataPointDao.getInstance().getDataPoint(point.getDataPointId(), false);
            // A point whose data point is not found is skipped. The first point that does not fit
            // ends the loop with a single message under "points", and nothing is saved; the test
            // gets "The object type of Y does not fit point B - Y".
            if (dp != null && !point.isObjectTypeValid(point.getObjectTypeId(), dp.getPointLocator().getDataTypeId(),
                    dp.getPointLocator().isSettable())) {
                ProcessResult response = new ProcessResult();
                response.addContextualMessage("points", "mod.bacnet.pub.objectTypeDoesNotFit", point.getObjectName(),
                        dp.getExtendedName());
                return response;
            }
        }
        return tryPublisherSave(vo);
    }
}
