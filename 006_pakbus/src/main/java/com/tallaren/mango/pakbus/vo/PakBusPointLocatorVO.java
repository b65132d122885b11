/*
 * Holds the settings of a point read from a PakBus data logger: logger address, table and column,
 * collector type, history start, string length and array index. validate checks them, including
 * that the logger address is one defined on the point's stored data source. createRuntime and
 * asModel build the runtime object and the REST model from this same instance. The settings
 * persist through Java serialization with a leading version number, and through JSON, where the
 * fields marked @JsonProperty are not handled in jsonWrite/jsonRead and the data type and
 * collector type are written by hand as text codes.
 */
package com.tallaren.mango.pakbus.vo;

import com.tallaren.mango.pakbus.DataloggerConfiguration;
import com.tallaren.mango.pakbus.rt.PakBusPointLocatorRT;
import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.DataSourceDao;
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

import org.apache.commons.lang3.StringUtils;

public class PakBusPointLocatorVO extends AbstractPointLocatorVO<PakBusPointLocatorVO> implements JsonSerializable {
    public static final int REALTIME = 1;
    public static final int HISTORICAL = 2;
    /**
     * Maps collector ids 1 and 2 to export codes and message keys; the REST model, JSON reading
     * and writing, and validate all go through it.
     */
    public static final ExportCodes TYPE_CODES = new ExportCodes();

    static {
        TYPE_CODES.addElement(REALTIME, "REALTIME", "pointEdit.pakbus.collectorType.realtime");
        TYPE_CODES.addElement(HISTORICAL, "HISTORICAL", "pointEdit.pakbus.collectorType.historical");
    }

    private int dataTypeId;
    @JsonProperty
    private short loggerAddress;
    @JsonProperty
    private String tableName;
    @JsonProperty
    private String columnName;
    private int collectorType = REALTIME;
    @JsonProperty
    private long historicalRecordStart;
    @JsonProperty
    private short stringLength = 1;
    @JsonProperty
    private int arrayIndex = 0;

    @Override
    public int getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(int dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public short getLoggerAddress() {
        return loggerAddress;
    }

    public void setLoggerAddress(short loggerAddress) {
        this.loggerAddress = loggerAddress;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getCollectorType() {
        return collectorType;
    }

    public void setCollectorType(int collectorType) {
        this.collectorType = collectorType;
    }

    public long getHistoricalRecordStart() {
        return historicalRecordStart;
    }

    public void setHistoricalRecordStart(long historicalRecordStart) {
        this.historicalRecordStart = historicalRecordStart;
    }

    public short getStringLength() {
        return stringLength;
    }

    public void setStringLength(short stringLength) {
        this.stringLength = stringLength;
    }

    public int getArrayIndex() {
        return arrayIndex;
    }

    public void setArrayIndex(int arrayIndex) {
        this.arrayIndex = arrayIndex;
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        TranslatableMessage type;
        switch (collectorType) {
            case HISTORICAL:
                type = new TranslatableMessage("pointEdit.pakbus.collectorType.historical");
                break;
            case REALTIME:
            default:
                type = new TranslatableMessage("pointEdit.pakbus.collectorType.realtime");
                break;
        }
        return new TranslatableMessage("pointEdit.pakbus.description", type, loggerAddress, tableName, columnName);
    }

    @Override
    public boolean isSettable() {
        return false;
    }

    @Override
    public PakBusPointLocatorRT createRuntime() {
        return new PakBusPointLocatorRT(this);
    }

    @Override
    public void validate(ProcessResult response, DataPointVO dpvo, DataSourceVO<?> dsvo) {
        if (!(dsvo instanceof PakBusDataSourceVO))
            response.addContextualMessage("dataSourceId", "dpEdit.validate.invalidDataSourceType");

        if (!DataTypes.CODES.isValidId(dataTypeId))
            response.addContextualMessage("dataTypeId", "validate.invalidValue");

        if (loggerAddress < 0)
            response.addContextualMessage("loggerAddress", "validate.cannotBeNegative");

        // The logger must be one configured on the data source stored for this point. That source
        // is looked up by the data point's id rather than taken from dsvo; a source of another type,
        // or none yet, has no loggers.
        DataSourceVO<?> ds = DataSourceDao.getInstance().get(dpvo.getDataSourceId());
        // found stays false when the stored source is missing or of another type, so
        // loggerNotDefined is added then too. Example: loggers at addresses 1 and 3 with
        // loggerAddress 2 match none and add the message.
        boolean found = false;
        if (ds instanceof PakBusDataSourceVO) {
            PakBusDataSourceVO<?> pbds = (PakBusDataSourceVO<?>) ds;
            for (DataloggerConfiguration config : pbds.getDataloggers()) {
                if (config.getAddress() == loggerAddress) {
                    found = true;
                    break;
                }
            }
        }

        if (!found)
            response.addContextualMessage("loggerAddress", "validate.loggerNotDefined");

        if (StringUtils.isEmpty(tableName))
            response.addContextualMessage("tableName", "validate.required");

        if (StringUtils.isEmpty(columnName))
            response.addContextualMessage("columnName", "validate.required");

        if (!TYPE_CODES.isValidId(collectorType))
            response.addContextualMessage("collectorType", "validate.invalidValue");

        if (historicalRecordStart < 0)
            response.addContextualMessage("historicalRecordStart", "validate.cannotBeNegative");

        // Numeric and other types skip this, so a stringLength of 0 passes for them.
        if (dataTypeId == DataTypes.ALPHANUMERIC) {
            if (stringLength <= 0)
                response.addContextualMessage("stringLength", "validate.greaterThanZero");
        }
    }

    /**
     * Compatibility of stored streams is carried by the written version number, not by this UID.
     */
    private static final long serialVersionUID = -1;
    private static final int version = 2;

    /**
     * The write order must match the ver == 2 branch of readObject exactly; a new field needs a
     * new version number and a matching read branch.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeInt(dataTypeId);
        out.writeShort(loggerAddress);
        SerializationHelper.writeSafeUTF(out, tableName);
        SerializationHelper.writeSafeUTF(out, columnName);
        out.writeInt(collectorType);
        out.writeLong(historicalRecordStart);
        out.writeShort(stringLength);
        out.writeInt(arrayIndex);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        int ver = in.readInt();

        // Switch on the version of the class so that version changes can be elegantly handled.
        if (ver == 1) {
            dataTypeId = in.readInt();
            loggerAddress = in.readShort();
            tableName = SerializationHelper.readSafeUTF(in);
            columnName = SerializationHelper.readSafeUTF(in);
            collectorType = in.readInt();
            historicalRecordStart = in.readLong();
            stringLength = in.readShort();
        } else if (ver == 2) {

            dataTypeId = in.readInt();
            loggerAddress = in.readShort();
            tableName = SerializationHelper.readSafeUTF(in);
            columnName = SerializationHelper.readSafeUTF(in);
            collectorType = in.readInt();
            historicalRecordStart = in.readLong();
            stringLength = in.readShort();
            arrayIndex = in.readInt();
        }
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        writeDataType(writer);

        writer.writeEntry("collectorType", TYPE_CODES.getCode(collectorType));
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        dataTypeId = readDataType(jsonObject, DataTypes.IMAGE);

        // A missing collectorType keeps the current value. An unknown one such as "DAILY" maps to
        // -1 and raises an error listing the valid codes.
        String text = jsonObject.getString("collectorType");
        if (text != null) {
            collectorType = TYPE_CODES.getId(text);
            if (collectorType == -1)
                throw new TranslatableJsonException("emport.error.invalid", "collectorType", text,
                        TYPE_CODES.getCodeList());
        }
    }

    @Override
    public PakBusPointLocatorModel asModel() {
        return new PakBusPointLocatorModel(this);
    }
}
