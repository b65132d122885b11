/*
 * Serves the BACnet data source edit page. It saves the data source that the current HTTP user is
 * editing, validates IP and MS/TP point locators, and creates data points in bulk from the objects
 * a remote device listed. Bulk creation is handed to PointsFromObjectCreator, and the page polls
 * its progress through createPointsFromObjectsUpdate. createPointFromObject is the per-object
 * step: it gets the user from BackgroundContext rather than the HTTP request and saves each point
 * through the runtime manager.
 */
package com.serotonin.ma.bacnet;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.util.BackgroundContext;
import com.serotonin.m2m2.view.text.BinaryTextRenderer;
import com.serotonin.m2m2.view.text.MultistateRenderer;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.BasicDataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.web.dwr.DataSourceEditDwr;
import com.serotonin.m2m2.web.dwr.util.DwrPermission;
import com.serotonin.ma.bacnet.ip.BACnetIPPointLocatorVO;
import com.serotonin.ma.bacnet.mstp.BACnetMSTPointLocatorVO;

import java.util.List;

/**
 * Edit DWR of the BACnet/IP and MS/TP data sources: the data source being edited (of the current user), its
 * points, and data points made from the objects of a remote device's object list.
 */
public class BACnetEditDwr extends DataSourceEditDwr {

    @DwrPermission(user = true)
    public ProcessResult saveDataSource(BasicDataSourceVO basic, int updatePeriods, int updatePeriodType,
            String localDeviceConfig, int covSubscriptionTimeoutMinutes) {
        // The cast relies on the edited data source being a BACnet one. tryDataSourceSave then
        // validates and saves it.
        BACnetDataSourceVO<?> ds = (BACnetDataSourceVO<?>) Common.getHttpUser().getEditDataSource();
        setBasicProps(ds, basic);
        ds.setUpdatePeriods(updatePeriods);
        ds.setUpdatePeriodType(updatePeriodType);
        ds.setLocalDeviceConfig(localDeviceConfig);
        ds.setCovSubscriptionTimeoutMinutes(covSubscriptionTimeoutMinutes);
        return tryDataSourceSave(ds);
    }

    @DwrPermission(user = true)
    public ProcessResult saveIpPointLocator(int id, String xid, String name, BACnetIPPointLocatorVO locator) {
        return validatePoint(id, xid, name, locator, null);
    }

    @DwrPermission(user = true)
    public ProcessResult saveMstpPointLocator(int id, String xid, String name, BACnetMSTPointLocatorVO locator) {
        return validatePoint(id, xid, name, locator, null);
    }

    /** Starts making a data point of the edited data source for each of the objects of a remote device. */
    @DwrPermission(user = true)
    public ProcessResult createPointsFromObjects(int deviceInstanceNumber, List<BACnetObjectBean> beans,
            boolean useObjectName) {
        // The creator is not kept here: its progress is read back through the static
        // PointsFromObjectCreator.instance.
        new PointsFromObjectCreator(Translations.getTranslations(), this, deviceInstanceNumber, beans,
                useObjectName);
        return createPointsFromObjectsUpdate();
    }

    @DwrPermission(user = true)
    public ProcessResult createPointsFromObjectsUpdate() {
        ProcessResult result = new ProcessResult();
        // When no creator is set, the result carries no data.
        PointsFromObjectCreator creator = PointsFromObjectCreator.instance;
        if (creator != null) {
            result.addData("progress", creator.getPercentComplete());
            result.addData("done", creator.isDone());
            result.addData("message", creator.getMessage());
        }
        return result;
    }

    /**
     * Makes and saves a data point of the data source that the background context's user edits, for an object of
     * a remote device. Returns null, or the reason why the point was not made.
     */
    public String createPointFromObject(Translations translations, int deviceInstanceNumber, BACnetObjectBean bean,
            boolean useObjectName) {
        User user = BackgroundContext.getUser();
        DataSourceVO<?> ds = user == null ? null : user.getEditDataSource();
        // An unsaved data source still has NEW_ID, and the point needs a real data source id.
        if (!(ds instanceof BACnetDataSourceVO) || ds.getId() == Common.NEW_ID)
            return new TranslatableMessage("mod.bacnet.saveDataSourceFirst").translate(translations);

        // The data source type decides whether this is an IP or an MS/TP locator.
        BACnetPointLocatorVO<?> locator = (BACnetPointLocatorVO<?>) ds.createPointLocator();
        locator.setRemoteDeviceInstanceNumber(deviceInstanceNumber);
        locator.setObjectTypeId(bean.getObjectTypeId());
        locator.setObjectInstanceNumber(bean.getInstanceNumber());
        locator.setUseCovSubscription(bean.isCov());
        locator.setDataTypeId(bean.getDataTypeId());
        // A point is made settable exactly when its locator says it is relinquishable.
        locator.setSettable(locator.isRelinquishable());

        DataPointVO dp = new DataPointVO();
        dp.setXid(DataPointDao.getInstance().generateUniqueXid());
        // Without the object name, the type description and instance give the name, e.g. "Analog
        // Input" and 3 give "Analog Input 3".
        if (useObjectName && bean.getObjectName() != null)
            dp.setName(bean.getObjectName());
        else
            dp.setName(bean.getObjectTypeDescription() + " " + bean.getInstanceNumber());
        dp.setDataSourceId(ds.getId());
        dp.setDeviceName(ds.getName());
        dp.setPointLocator(locator);
        dp.setEnabled(true);
        List<String> texts = bean.getUnitsDescription();
        // Index 0 is the inactive text and 1 the active text. With fewer than two texts no binary
        // renderer is set.
        if (bean.getDataTypeId() == DataTypes.BINARY && texts.size() >= 2)
            dp.setTextRenderer(new BinaryTextRenderer(texts.get(0), texts.get(1)));
        else if (bean.getDataTypeId() == DataTypes.MULTISTATE && !texts.isEmpty()) {
            MultistateRenderer renderer = new MultistateRenderer();
            // States are numbered from 1: texts Off, On, Auto become 1 Off, 2 On, 3 Auto.
            for (int i = 0; i < texts.size(); i++)
                renderer.addMultistateValue(i + 1, texts.get(i));
            dp.setTextRenderer(renderer);
        }

        ProcessResult response = new ProcessResult();
        dp.validate(response);
        // Only the first message is reported, as the point name, then the context key if there is
        // one, then the translated text.
        if (response.getHasMessages()) {
            ProcessMessage m = response.getMessages().get(0);
            TranslatableMessage msg = m.getContextualMessage() != null ? m.getContextualMessage() : m.getGenericMessage();
            return dp.getName() + ": " + (m.getContextKey() == null ? "" : m.getContextKey() + " ")
                    + msg.translate(translations);
        }
        Common.runtimeManager.saveDataPoint(dp);
        // Null tells the caller that the point was made.
        return null;
    }
}
