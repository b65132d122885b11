/*
 * Holds the settings that locate one value on a remote BACnet device: device instance, object type
 * and instance, property, COV subscription, writability, write priority and data type. It carries
 * these settings through validation, Java serialization and JSON import and export. validate
 * checks each setting with bacnet4j and the shared OBJECT_TYPE_CODES table, and reports each
 * failure as a contextual message keyed by the field name. writeObject and readObject keep a
 * versioned binary layout, and the two must read and write fields in the same order. jsonWrite and
 * jsonRead handle the object type, the property and the data type as text, beside the fields
 * marked @JsonProperty.
 */
package com.serotonin.ma.bacnet;

import com.serotonin.bacnet4j.exception.BACnetRuntimeException;
import com.serotonin.bacnet4j.obj.ObjectProperties;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.AbstractPointLocatorVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Every field below is state shared by validate, the serialization pair and the JSON pair, so a
 * new field has to be added to each of them that should carry it.
 */
public abstract class BACnetPointLocatorVO<T extends BACnetPointLocatorVO<?>> extends AbstractPointLocatorVO<BACnetPointLocatorVO<?>>
        implements JsonSerializable {

    /**
     * Describes the point by its remote device instance number alone, which is passed as the only
     * argument of the common.default message.
     */
    public TranslatableMessage getConfigurationDescription() {
        return new TranslatableMessage("common.default", remoteDeviceInstanceNumber);
    }

    /**
     * validate checks this number as the instance of a device object, not of the configured object
     * type.
     */
    @JsonProperty
    private int remoteDeviceInstanceNumber;
    private int objectTypeId;
    @JsonProperty
    private int objectInstanceNumber;
    /**
     * Defaults to the present-value property. validate clears settable for any other property, and
     * JSON exchanges this field by its bacnet4j name rather than by its number.
     */
    private int propertyIdentifierId = PropertyIdentifier.presentValue.intValue();
    @JsonProperty
    private boolean useCovSubscription;
    /**
     * validate can switch this to false as a side effect, and nothing in this class switches it
     * back.
     */
    @JsonProperty
    private boolean settable;
    /**
     * Defaults to 16, the lowest BACnet priority. validate accepts only 1 through 16.
     */
    @JsonProperty
    private int writePriority = 16;
    /**
     * JSON writes this field through writeDataType and reads it through readDataType, not through
     * field mapping.
     */
    private int dataTypeId;

    @Override
    public int getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(int dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public int getRemoteDeviceInstanceNumber() {
        return remoteDeviceInstanceNumber;
    }

    public void setRemoteDeviceInstanceNumber(int remoteDeviceInstanceNumber) {
        this.remoteDeviceInstanceNumber = remoteDeviceInstanceNumber;
    }

    public int getObjectTypeId() {
        return objectTypeId;
    }

    public void setObjectTypeId(int objectTypeId) {
        this.objectTypeId = objectTypeId;
    }

    public int getObjectInstanceNumber() {
        return objectInstanceNumber;
    }

    public void setObjectInstanceNumber(int objectInstanceNumber) {
        this.objectInstanceNumber = objectInstanceNumber;
    }

    public int getPropertyIdentifierId() {
        return propertyIdentifierId;
    }

    public void setPropertyIdentifierId(int propertyIdentifierId) {
        this.propertyIdentifierId = propertyIdentifierId;
    }

    public boolean isUseCovSubscription() {
        return useCovSubscription;
    }

    public void setUseCovSubscription(boolean useCovSubscription) {
        this.useCovSubscription = useCovSubscription;
    }

    public void setSettable(boolean settable) {
        this.settable = settable;
    }

    @Override
    public boolean isSettable() {
        return settable;
    }

    public int getWritePriority() {
        return writePriority;
    }

    public void setWritePriority(int writePriority) {
        this.writePriority = writePriority;
    }

    /**
     * Returns true when bacnet4j lists this object type and property pair as commandable, so the
     * result changes if either objectTypeId or propertyIdentifierId changes.
     */
    public boolean isRelinquishable() {
        return ObjectProperties
                .isCommandable(ObjectType.forId(objectTypeId), PropertyIdentifier.forId(propertyIdentifierId));
    }

    /**
     * Adds one contextual message for each failing field and keeps checking after the first
     * failure, so several messages can come back together. dpvo and dsvo are never read. The
     * method also changes the locator, because settable is cleared when the property is not
     * present-value.
     */
    public void validate(ProcessResult response, DataPointVO dpvo, DataSourceVO<?> dsvo) {
        // The ObjectIdentifier is built only so that its constructor can reject the device
        // instance with IllegalArgumentException. The object itself is thrown away.
        try {
            new ObjectIdentifier(ObjectType.device, remoteDeviceInstanceNumber);
        } catch (IllegalArgumentException e) {
            response.addContextualMessage("remoteDeviceInstanceNumber", "validate.illegalValue");
        }

        // The object type must be one listed in OBJECT_TYPE_CODES. An id that bacnet4j knows but
        // the table lacks is still reported as invalid.
        if (!OBJECT_TYPE_CODES.isValidId(objectTypeId)) {
            response.addContextualMessage("objectTypeId", "validate.invalidValue");
        }

        // A null name means bacnet4j has no property with this id.
        if (PropertyIdentifier.nameForId(propertyIdentifierId) == null) {
            response.addContextualMessage("propertyIdentifierId", "validate.invalidValue");
        }

        // Checks the instance number against the chosen object type in the same way. This check
        // still runs when the type check above has failed.
        try {
            new ObjectIdentifier(objectTypeId, objectInstanceNumber);
        } catch (IllegalArgumentException e) {
            response.addContextualMessage("objectInstanceNumber", "validate.illegalValue");
        }

        // This produces no message. For example, a locator on a non-present-value property with
        // settable true leaves validation with settable false and no error reported.
        if (propertyIdentifierId != PropertyIdentifier.presentValue.intValue())
            settable = false;

        if (!DataTypes.CODES.isValidId(dataTypeId)) {
            response.addContextualMessage("dataTypeId", "validate.invalidValue");
        }

        // The bounds match the 16 slots of a BACnet priority array, where 1 is the highest
        // priority and 16 the lowest.
        if (writePriority < 1 || writePriority > 16) {
            response.addContextualMessage("writePriority", "validate.illegalValue");
        }
    }

    /**
     * The custom writeObject and readObject below define the stream contents, so compatibility
     * depends on the version number rather than on this UID.
     */
    private static final long serialVersionUID = -1L;
    /**
     * Every stream starts with this value, and readObject chooses its layout from it. A change to
     * writeObject's layout needs a new number and a matching branch in readObject.
     */
    private static final int version = 3;

    /**
     * Writes the version and then the fields in a fixed order, with writePriority after dataTypeId
     * even though it is declared before it. If readObject reads in any other order, every later
     * field shifts.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeInt(remoteDeviceInstanceNumber);
        out.writeInt(objectTypeId);
        out.writeInt(objectInstanceNumber);
        out.writeInt(propertyIdentifierId);
        out.writeBoolean(useCovSubscription);
        out.writeBoolean(settable);
        out.writeInt(dataTypeId);
        out.writeInt(writePriority);
    }

    /**
     * Reads the leading version and picks the matching layout. A version 1 stream carries an extra
     * int and two strings before the same eight fields, and a version 2 stream carries an extra
     * int and one string. Those leading values are read only to move past them. Any other version
     * number reads nothing further.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        int ver = in.readInt();
        if (ver == 1) {
            // These version 1 values are read and dropped, and no field keeps them.
            in.readInt();
            SerializationHelper.readSafeUTF(in);
            SerializationHelper.readSafeUTF(in);
            remoteDeviceInstanceNumber = in.readInt();
            objectTypeId = in.readInt();
            objectInstanceNumber = in.readInt();
            propertyIdentifierId = in.readInt();
            useCovSubscription = in.readBoolean();
            settable = in.readBoolean();
            dataTypeId = in.readInt();
            writePriority = in.readInt();
        } else if (ver == 2) {
            // Same skip as in version 1, but this layout has only one string.
            in.readInt();
            SerializationHelper.readSafeUTF(in);
            remoteDeviceInstanceNumber = in.readInt();
            objectTypeId = in.readInt();
            objectInstanceNumber = in.readInt();
            propertyIdentifierId = in.readInt();
            useCovSubscription = in.readBoolean();
            settable = in.readBoolean();
            dataTypeId = in.readInt();
            writePriority = in.readInt();
        } else if (ver == 3) {
            // The current layout, field for field as writeObject writes it.
            remoteDeviceInstanceNumber = in.readInt();
            objectTypeId = in.readInt();
            objectInstanceNumber = in.readInt();
            propertyIdentifierId = in.readInt();
            useCovSubscription = in.readBoolean();
            settable = in.readBoolean();
            dataTypeId = in.readInt();
            writePriority = in.readInt();
        }
    }

    /**
     * Writes the data type and text codes for the object type and the property. The remaining
     * fields are not written here.
     */
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        writeDataType(writer);
        writer.writeEntry("objectType", OBJECT_TYPE_CODES.getCode(objectTypeId));
        writer.writeEntry("propertyIdentifier", PropertyIdentifier.nameForId(propertyIdentifierId));
    }

    /**
     * Only keys present in the JSON overwrite fields, so an absent objectType or
     * propertyIdentifier keeps the current value. A bad code stops the import with a
     * TranslatableJsonException that names the field and the offending text.
     */
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        // A null result leaves dataTypeId unchanged.
        Integer value = readDataType(jsonObject, DataTypes.IMAGE);
        if (value != null)
            dataTypeId = value;

        String text = jsonObject.getString("objectType");
        if (text != null) {
            // getId returns -1 for text not in the table, for example ANALOG instead of
            // ANALOG_INPUT, and the error then lists every valid code.
            objectTypeId = OBJECT_TYPE_CODES.getId(text);
            if (objectTypeId == -1)
                throw new TranslatableJsonException("emport.error.invalid", "objectType", text,
                        OBJECT_TYPE_CODES.getCodeList());
        }

        text = jsonObject.getString("propertyIdentifier");
        if (text != null) {
            // The literal PRESENT_VALUE is matched before the bacnet4j name lookup and mapped
            // straight to the present-value id.
            if ("PRESENT_VALUE".equals(text))
                propertyIdentifierId = PropertyIdentifier.presentValue.intValue();
            else {
                try {
                    propertyIdentifierId = PropertyIdentifier.forName(text).intValue();
                } catch (BACnetRuntimeException e) {
                    // Unlike the object type error, this one offers an empty string where a list
                    // of valid names would go.
                    throw new TranslatableJsonException("emport.error.invalid", "propertyIdentifier", text, "");
                }
            }
        }
    }

    // Custom mappings
    public static ExportCodes OBJECT_TYPE_CODES = new ExportCodes();
    static {
        // Shared by every locator, this table maps each bacnet4j object type id to an export code
        // and a translation key. It is the whole whitelist that validate applies to objectTypeId
        // and that jsonRead uses to parse objectType, so a type not added here can neither pass
        // validation nor be imported.
        OBJECT_TYPE_CODES.addElement(ObjectType.analogInput.intValue(), "ANALOG_INPUT", "mod.bacnet.objectType.analogInput");
        OBJECT_TYPE_CODES.addElement(ObjectType.analogOutput.intValue(), "ANALOG_OUTPUT", "mod.bacnet.objectType.analogOutput");
        OBJECT_TYPE_CODES.addElement(ObjectType.analogValue.intValue(), "ANALOG_VALUE", "mod.bacnet.objectType.analogValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.binaryInput.intValue(), "BINARY_INPUT", "mod.bacnet.objectType.binaryInput");
        OBJECT_TYPE_CODES.addElement(ObjectType.binaryOutput.intValue(), "BINARY_OUTPUT", "mod.bacnet.objectType.binaryOutput");
        OBJECT_TYPE_CODES.addElement(ObjectType.binaryValue.intValue(), "BINARY_VALUE", "mod.bacnet.objectType.binaryValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.calendar.intValue(), "CALENDAR", "mod.bacnet.objectType.calendar");
        OBJECT_TYPE_CODES.addElement(ObjectType.command.intValue(), "COMMAND", "mod.bacnet.objectType.command");
        OBJECT_TYPE_CODES.addElement(ObjectType.device.intValue(), "DEVICE", "mod.bacnet.objectType.device");
        OBJECT_TYPE_CODES.addElement(ObjectType.eventEnrollment.intValue(), "EVENT_ENROLLMENT", "mod.bacnet.objectType.eventEnrollment");
        OBJECT_TYPE_CODES.addElement(ObjectType.file.intValue(), "FILE", "mod.bacnet.objectType.file");
        OBJECT_TYPE_CODES.addElement(ObjectType.group.intValue(), "GROUP", "mod.bacnet.objectType.group");
        OBJECT_TYPE_CODES.addElement(ObjectType.loop.intValue(), "LOOP", "mod.bacnet.objectType.loop");
        OBJECT_TYPE_CODES.addElement(ObjectType.multiStateInput.intValue(), "MULTISTATE_INPUT", "mod.bacnet.objectType.multiStateInput");
        OBJECT_TYPE_CODES.addElement(ObjectType.multiStateOutput.intValue(), "MULTISTATE_OUTPUT", "mod.bacnet.objectType.multiStateOutput");
        OBJECT_TYPE_CODES.addElement(ObjectType.notificationClass.intValue(), "NOTIFICATION_CLASS", "mod.bacnet.objectType.notificationClass");
        OBJECT_TYPE_CODES.addElement(ObjectType.program.intValue(), "PROGRAM", "mod.bacnet.objectType.program");
        OBJECT_TYPE_CODES.addElement(ObjectType.schedule.intValue(), "SCHEDULE", "mod.bacnet.objectType.schedule");
        OBJECT_TYPE_CODES.addElement(ObjectType.averaging.intValue(), "AVERAGING", "mod.bacnet.objectType.averaging");
        OBJECT_TYPE_CODES.addElement(ObjectType.multiStateValue.intValue(), "MULTISTATE_VALUE", "mod.bacnet.objectType.multiStateValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.trendLog.intValue(), "TREND_LOG", "mod.bacnet.objectType.trendLog");
        OBJECT_TYPE_CODES.addElement(ObjectType.lifeSafetyPoint.intValue(), "LIFE_SAFETY_POINT", "mod.bacnet.objectType.lifeSafetyPoint");
        OBJECT_TYPE_CODES.addElement(ObjectType.lifeSafetyZone.intValue(), "LIFE_SAFETY_ZONE", "mod.bacnet.objectType.lifeSafetyZone");
        OBJECT_TYPE_CODES.addElement(ObjectType.accumulator.intValue(), "ACCUMULATOR", "mod.bacnet.objectType.accumulator");
        OBJECT_TYPE_CODES.addElement(ObjectType.pulseConverter.intValue(), "PULSE_CONVERTER", "mod.bacnet.objectType.pulseConverter");
        OBJECT_TYPE_CODES.addElement(ObjectType.eventLog.intValue(), "EVENT_LOG", "mod.bacnet.objectType.eventLog");
        OBJECT_TYPE_CODES.addElement(ObjectType.globalGroup.intValue(), "GLOBAL_GROUP", "mod.bacnet.objectType.globalGroup");
        OBJECT_TYPE_CODES.addElement(ObjectType.trendLogMultiple.intValue(), "TREND_LOG_MULTIPLE", "mod.bacnet.objectType.trendLogMultiple");
        OBJECT_TYPE_CODES.addElement(ObjectType.loadControl.intValue(), "LOAD_CONTROL", "mod.bacnet.objectType.loadControl");
        OBJECT_TYPE_CODES.addElement(ObjectType.structuredView.intValue(), "STRUCTURE_VIEW", "mod.bacnet.objectType.structuredView");
        OBJECT_TYPE_CODES.addElement(ObjectType.accessDoor.intValue(), "ACCESS_DOOR", "mod.bacnet.objectType.accessDoor");
        OBJECT_TYPE_CODES.addElement(ObjectType.timer.intValue(), "TIMER", "mod.bacnet.objectType.timer");
        OBJECT_TYPE_CODES.addElement(ObjectType.accessCredential.intValue(), "ACCESS_CREDENTIAL", "mod.bacnet.objectType.accessCredential");
        OBJECT_TYPE_CODES.addElement(ObjectType.accessPoint.intValue(), "ACCESS_POINT", "mod.bacnet.objectType.accessPoint");
        OBJECT_TYPE_CODES.addElement(ObjectType.accessRights.intValue(), "ACCESS_RIGHTS", "mod.bacnet.objectType.accessRights");
        OBJECT_TYPE_CODES.addElement(ObjectType.accessUser.intValue(), "ACCESS_USER", "mod.bacnet.objectType.accessUser");
        OBJECT_TYPE_CODES.addElement(ObjectType.accessZone.intValue(), "ACCESS_ZONE", "mod.bacnet.objectType.accessZone");
        OBJECT_TYPE_CODES.addElement(ObjectType.credentialDataInput.intValue(), "CREDENTIAL_DATA_INPUT", "mod.bacnet.objectType.credentialDataInput");
        OBJECT_TYPE_CODES.addElement(ObjectType.networkSecurity.intValue(), "NETWORK_SECURITY", "mod.bacnet.objectType.networkSecurity");
        OBJECT_TYPE_CODES.addElement(ObjectType.bitstringValue.intValue(), "BITSTRING_VALUE", "mod.bacnet.objectType.bitstringValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.characterstringValue.intValue(), "CHARACTER_STRING_VALUE", "mod.bacnet.objectType.characterstringValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.datePatternValue.intValue(), "DATE_PATTERN_VALUE", "mod.bacnet.objectType.datePatternValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.dateValue.intValue(), "DATE_VALUE", "mod.bacnet.objectType.dateValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.datetimePatternValue.intValue(), "DATETIME_PATTERN_VALUE", "mod.bacnet.objectType.datetimePatternValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.datetimeValue.intValue(), "DATETIME_VALUE", "mod.bacnet.objectType.datetimeValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.integerValue.intValue(), "INTEGER_VALUE", "mod.bacnet.objectType.integerValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.largeAnalogValue.intValue(), "LARGE_ANALOG_VALUE", "mod.bacnet.objectType.largeAnalogValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.octetstringValue.intValue(), "OCTET_STRING_VALUE", "mod.bacnet.objectType.octetstringValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.positiveIntegerValue.intValue(), "POSITIVE_INTEGER_VALUE", "mod.bacnet.objectType.positiveIntegerValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.timePatternValue.intValue(), "TIME_PATTERN_VALUE", "mod.bacnet.objectType.timePatternValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.timeValue.intValue(), "TIME_VALUE", "mod.bacnet.objectType.timeValue");
        OBJECT_TYPE_CODES.addElement(ObjectType.notificationForwarder.intValue(), "NOTIFICATION_FORWARDER", "mod.bacnet.objectType.notificationForwarder");
        OBJECT_TYPE_CODES.addElement(ObjectType.alertEnrollment.intValue(), "ALERT_ENROLLMENT", "mod.bacnet.objectType.alertEnrollment");
        OBJECT_TYPE_CODES.addElement(ObjectType.channel.intValue(), "CHANNEL", "mod.bacnet.objectType.channel");
        OBJECT_TYPE_CODES.addElement(ObjectType.lightingOutput.intValue(), "LIGHTING_OUTPUT", "mod.bacnet.objectType.lightingOutput");
        OBJECT_TYPE_CODES.addElement(ObjectType.binaryLightingOutput.intValue(), "BINARY_LIGHTING_OUTPUT", "mod.bacnet.objectType.binaryLightingOutput");
        OBJECT_TYPE_CODES.addElement(ObjectType.networkPort.intValue(), "NETWORK_PORT", "mod.bacnet.objectType.networkPort");
        OBJECT_TYPE_CODES.addElement(ObjectType.elevatorGroup.intValue(), "ELEVATOR_GROUP", "mod.bacnet.objectType.elevatorGroup");
        OBJECT_TYPE_CODES.addElement(ObjectType.escalator.intValue(), "ESCALATOR", "mod.bacnet.objectType.escalator");
        // jsonRead matches codes exactly, so changing the text of an existing entry breaks any
        // export that used the old code.
        OBJECT_TYPE_CODES.addElement(ObjectType.lift.intValue(), "LIFT", "mod.bacnet.objectType.lift");
    }

}
