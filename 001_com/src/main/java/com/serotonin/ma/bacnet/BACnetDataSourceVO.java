/*
 * Holds the BACnet data source settings, checks them, and names the four event types its runtime
 * raises. The update period type and count set the poll interval, and the local device config id
 * picks a LocalDeviceConfig through LocalDeviceDwr. The COV timeout gives both the subscription
 * lifetime and the renewal interval used by BACnetDataSourceRT. Settings are stored by Java
 * serialization behind a leading version number. For JSON, annotations cover all but the period
 * type, which jsonWrite and jsonRead handle as a code.
 */
package com.serotonin.ma.bacnet;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.event.EventTypeVO;
import com.serotonin.ma.bacnet.device.LocalDeviceConfig;
import com.serotonin.ma.bacnet.device.LocalDeviceDwr;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings shared by the BACnet/IP and MS/TP data sources: the local device configuration they run on, how often
 * the points are read and how long COV subscriptions last. Both run as BACnetDataSourceRT.
 */
public abstract class BACnetDataSourceVO<T extends BACnetDataSourceVO<T>> extends DataSourceVO<T> {
    /**
     * These ids are the keys used by addEventTypes and EVENT_CODES, and BACnetDataSourceRT passes
     * them to raiseEvent.
     */
    public static final int INITIALIZATION_EXCEPTION_EVENT = 1;
    public static final int MESSAGE_EXCEPTION_EVENT = 2;
    public static final int DEVICE_EXCEPTION_EVENT = 3;
    public static final int POLL_ABORTED_EVENT = 4;

    /**
     * Not annotated for JSON: jsonWrite and jsonRead write and read it as a time period code.
     */
    private int updatePeriodType = Common.TimePeriods.MINUTES;
    @JsonProperty
    private int updatePeriods = 5;
    @JsonProperty
    private String localDeviceConfig;
    @JsonProperty
    private int covSubscriptionTimeoutMinutes = 60;

    public int getUpdatePeriodType() {
        return updatePeriodType;
    }

    public void setUpdatePeriodType(int updatePeriodType) {
        this.updatePeriodType = updatePeriodType;
    }

    public int getUpdatePeriods() {
        return updatePeriods;
    }

    public void setUpdatePeriods(int updatePeriods) {
        this.updatePeriods = updatePeriods;
    }

    public String getLocalDeviceConfig() {
        return localDeviceConfig;
    }

    public void setLocalDeviceConfig(String localDeviceConfig) {
        this.localDeviceConfig = localDeviceConfig;
    }

    public int getCovSubscriptionTimeoutMinutes() {
        return covSubscriptionTimeoutMinutes;
    }

    public void setCovSubscriptionTimeoutMinutes(int covSubscriptionTimeoutMinutes) {
        this.covSubscriptionTimeoutMinutes = covSubscriptionTimeoutMinutes;
    }

    @Override
    public TranslatableMessage getConnectionDescription() {
        // Looked up on each call, so a config that no longer exists shows as not found.
        LocalDeviceConfig config = LocalDeviceDwr.getLocalDevice(localDeviceConfig);
        if (config == null)
            return new TranslatableMessage("mod.bacnet.configNotFound");
        return config.getDescription();
    }

    @Override
    public BACnetDataSourceRT createDataSourceRT() {
        return new BACnetDataSourceRT(this);
    }

    @Override
    public void validate(ProcessResult response) {
        super.validate(response);
        if (!Common.TIME_PERIOD_CODES.isValidId(updatePeriodType))
            response.addContextualMessage("updatePeriodType", "validate.invalidValue");
        if (updatePeriods <= 0)
            response.addContextualMessage("updatePeriods", "validate.greaterThanZero");
        if (StringUtils.isBlank(localDeviceConfig))
            response.addContextualMessage("localDeviceConfig", "validate.required");
        // With 0, the runtime's renewal check (time since subscribe > 0) holds on each poll, so
        // every point would subscribe again each time.
        if (covSubscriptionTimeoutMinutes <= 0)
            response.addContextualMessage("covSubscriptionTimeoutMinutes", "validate.greaterThanZero");
    }

    //
    // Event types
    //
    @Override
    protected void addEventTypes(List<EventTypeVO> ets) {
        ets.add(createEventType(INITIALIZATION_EXCEPTION_EVENT, new TranslatableMessage("mod.bacnet.event.init")));
        ets.add(createEventType(MESSAGE_EXCEPTION_EVENT, new TranslatableMessage("mod.bacnet.event.message")));
        ets.add(createEventType(DEVICE_EXCEPTION_EVENT, new TranslatableMessage("mod.bacnet.event.device")));
        ets.add(createPollAbortedEventType(POLL_ABORTED_EVENT));
    }

    /**
     * Export names of the event ids.
     */
    private static final ExportCodes EVENT_CODES = new ExportCodes();
    static {
        EVENT_CODES.addElement(INITIALIZATION_EXCEPTION_EVENT, "INITIALIZATION_EXCEPTION");
        EVENT_CODES.addElement(MESSAGE_EXCEPTION_EVENT, "MESSAGE_EXCEPTION");
        EVENT_CODES.addElement(DEVICE_EXCEPTION_EVENT, "DEVICE_EXCEPTION");
        EVENT_CODES.addElement(POLL_ABORTED_EVENT, "POLL_ABORTED");
    }

    @Override
    public ExportCodes getEventCodes() {
        return EVENT_CODES;
    }

    public int getPollAbortedExceptionEventId() {
        return POLL_ABORTED_EVENT;
    }

    //
    // Serialization
    //
    private static final long serialVersionUID = -1;
    /**
     * Written first. A change to the field order needs a new number and a matching branch in
     * readObject.
     */
    private static final int version = 1;

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The order here must match readObject exactly.
        out.writeInt(version);
        out.writeInt(updatePeriodType);
        out.writeInt(updatePeriods);
        SerializationHelper.writeSafeUTF(out, localDeviceConfig);
        out.writeInt(covSubscriptionTimeoutMinutes);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        int ver = in.readInt();
        // For any other version nothing after the version number is read.
        if (ver == 1) {
            updatePeriodType = in.readInt();
            updatePeriods = in.readInt();
            localDeviceConfig = SerializationHelper.readSafeUTF(in);
            covSubscriptionTimeoutMinutes = in.readInt();
        }
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        super.jsonWrite(writer);
        // The period type goes out as its code name, not its number.
        writeUpdatePeriodType(writer, updatePeriodType);
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        super.jsonRead(reader, jsonObject);
        // Null when the JSON has no period type, which keeps the current value.
        Integer value = readUpdatePeriodType(jsonObject);
        if (value != null)
            updatePeriodType = value;
    }
}
