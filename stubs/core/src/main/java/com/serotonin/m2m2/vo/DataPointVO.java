package com.serotonin.m2m2.vo;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.view.text.TextRenderer;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.license.DataSourceTypePointsLimit;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;

/**
 * Stand-in core: a data point: its names, its data source, its locator in that data source and its
 * permissions. The data source's xid, name and type are filled in when it is read from the database.
 */
public class DataPointVO implements Serializable, JsonSerializable {
    private static final long serialVersionUID = 1L;
    private int id = Common.NEW_ID;
    private String xid;
    private String name;
    private String deviceName;
    private boolean enabled;
    private int dataSourceId = Common.NEW_ID;
    private PointLocatorVO<?> pointLocator;
    private TextRenderer textRenderer;
    @JsonProperty
    private String readPermission;
    @JsonProperty
    private String setPermission;
    @JsonProperty
    private String unit;
    private transient String dataSourceXid;
    private transient String dataSourceName;
    private transient String dataSourceTypeName;

    public String getExtendedName() {
        return deviceName + " - " + name;
    }

    /**
     * The core's data point validation checks many more settings, such as its logging and purge
     * settings; this stub checks only the xid, the name, the locator and the licence limit for new
     * points.
     */
    public void validate(ProcessResult response) {
        if (StringUtils.isBlank(xid))
            response.addContextualMessage("xid", "validate.required");
        else if (!DataPointDao.getInstance().isXidUnique(xid, id))
            response.addContextualMessage("xid", "validate.xidUsed");
        if (StringUtils.isBlank(name))
            response.addContextualMessage("name", "validate.required");
        if (pointLocator == null)
            response.addContextualMessage("pointLocator", "validate.required");
        else
            pointLocator.validate(response, this, DataSourceDao.getInstance().get(dataSourceId));
        if (id == Common.NEW_ID)
            for (DataSourceTypePointsLimit limit : ModuleRegistry.getLicenseEnforcements(DataSourceTypePointsLimit.class))
                limit.validateNewPoint(response, DataSourceDao.getInstance().get(dataSourceId));
    }

    /**
     * In this stub only these six entries are written; the core's data point also writes its text
     * renderer, logging settings and many other properties.
     */
    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        writer.writeEntry("xid", xid);
        writer.writeEntry("name", name);
        writer.writeEntry("deviceName", deviceName);
        writer.writeEntry("enabled", enabled);
        writer.writeEntry("dataSourceXid", dataSourceXid);
        writer.writeEntry("pointLocator", pointLocator);
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        if (jsonObject.containsKey("name"))
            name = jsonObject.getString("name");
        if (jsonObject.containsKey("deviceName"))
            deviceName = jsonObject.getString("deviceName");
        if (jsonObject.containsKey("enabled"))
            enabled = jsonObject.getBoolean("enabled");
        JsonObject locator = jsonObject.getJsonObject("pointLocator");
        if (locator != null)
            reader.readInto(pointLocator, locator);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    @SuppressWarnings("unchecked")
    public <T extends PointLocatorVO<?>> T getPointLocator() {
        return (T) pointLocator;
    }

    public void setPointLocator(PointLocatorVO<?> pointLocator) {
        this.pointLocator = pointLocator;
    }

    public String getReadPermission() {
        return readPermission;
    }

    public void setReadPermission(String readPermission) {
        this.readPermission = readPermission;
    }

    public String getSetPermission() {
        return setPermission;
    }

    public void setSetPermission(String setPermission) {
        this.setPermission = setPermission;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDataSourceXid() {
        return dataSourceXid;
    }

    public void setDataSourceXid(String dataSourceXid) {
        this.dataSourceXid = dataSourceXid;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceTypeName() {
        return dataSourceTypeName;
    }

    public void setDataSourceTypeName(String dataSourceTypeName) {
        this.dataSourceTypeName = dataSourceTypeName;
    }

    public TextRenderer getTextRenderer() {
        return textRenderer;
    }

    public void setTextRenderer(TextRenderer textRenderer) {
        this.textRenderer = textRenderer;
    }
}
