package com.serotonin.m2m2.vo.dataSource;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.json.type.JsonValue;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.DataSourceDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.rt.event.AlarmLevels;
import com.serotonin.m2m2.rt.event.type.EventType.EventTypeNames;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.event.EventTypeVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource.AbstractDataSourceModel;

/**
 * Stand-in core: the settings of a data source. Stored serialized (the subclass writes its own fields); its
 * JSON is its {@code @JsonProperty} fields and the entries of jsonWrite.
 */
public abstract class DataSourceVO<T extends DataSourceVO<T>> implements Serializable, JsonSerializable {
    private static final long serialVersionUID = 1L;
    private int id = Common.NEW_ID;
    private String xid;
    private String name;
    private boolean enabled;
    private Map<Integer, Integer> alarmLevels = new HashMap<>();
    private transient DataSourceDefinition definition;

    abstract public DataSourceRT<?> createDataSourceRT();

    abstract public PointLocatorVO<?> createPointLocator();

    abstract public TranslatableMessage getConnectionDescription();

    abstract public ExportCodes getEventCodes();

    abstract protected void addEventTypes(List<EventTypeVO> eventTypes);

    abstract public AbstractDataSourceModel<?> asModel();

    /** The id of the poll aborted event type, or -1 where the data source has none. */
    public int getPollAbortedExceptionEventId() {
        return -1;
    }

    public List<EventTypeVO> getEventTypes() {
        List<EventTypeVO> list = new ArrayList<>();
        addEventTypes(list);
        return list;
    }

    protected EventTypeVO createEventType(int eventId, TranslatableMessage message) {
        return new EventTypeVO(EventTypeNames.DATA_SOURCE, null, id, eventId, message,
                getAlarmLevel(eventId, AlarmLevels.URGENT));
    }

    protected EventTypeVO createPollAbortedEventType(int eventId) {
        return createEventType(eventId, new TranslatableMessage("event.ds.pollAborted"));
    }

    public int getAlarmLevel(int eventId, int defaultLevel) {
        return alarmLevels.getOrDefault(eventId, defaultLevel);
    }

    public void setAlarmLevel(int eventId, int level) {
        alarmLevels.put(eventId, level);
    }

    public DataSourceDefinition getDefinition() {
        if (definition == null)
            for (DataSourceDefinition def : ModuleRegistry.getDefinitions(DataSourceDefinition.class))
                if (def.baseCreateDataSourceVO().getClass() == getClass())
                    definition = def;
        return definition;
    }

    public void setDefinition(DataSourceDefinition definition) {
        this.definition = definition;
    }

    public boolean isNew() {
        return id == Common.NEW_ID;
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

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void validate(ProcessResult response) {
        if (StringUtils.isBlank(xid))
            response.addContextualMessage("xid", "validate.required");
        else if (!DataSourceDao.getInstance().isXidUnique(xid, id))
            response.addContextualMessage("xid", "validate.xidUsed");
        if (StringUtils.isBlank(name))
            response.addContextualMessage("name", "validate.required");
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        writer.writeEntry("xid", xid);
        writer.writeEntry("type", getDefinition().getDataSourceTypeName());
        writer.writeEntry("name", name);
        writer.writeEntry("enabled", enabled);
        Map<String, String> levels = new LinkedHashMap<>();
        for (EventTypeVO et : getEventTypes())
            levels.put(getEventCodes().getCode(et.getTypeRef2()), AlarmLevels.CODES.getCode(et.getAlarmLevel()));
        writer.writeEntry("alarmLevels", levels);
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        if (jsonObject.containsKey("name"))
            name = jsonObject.getString("name");
        if (jsonObject.containsKey("enabled"))
            enabled = jsonObject.getBoolean("enabled");
        JsonObject levels = jsonObject.getJsonObject("alarmLevels");
        if (levels != null)
            for (Map.Entry<String, JsonValue> e : levels.entrySet()) {
                int eventId = getEventCodes().getId(e.getKey());
                if (eventId == -1)
                    throw new TranslatableJsonException("emport.error.eventCode", e.getKey(),
                            getEventCodes().getCodeList());
                int level = AlarmLevels.CODES.getId(levels.getString(e.getKey()));
                if (level == -1)
                    throw new TranslatableJsonException("emport.error.alarmLevel", levels.getString(e.getKey()),
                            e.getKey(), AlarmLevels.CODES.getCodeList());
                alarmLevels.put(eventId, level);
            }
    }

    protected void writeUpdatePeriodType(ObjectWriter writer, int updatePeriodType) throws IOException, JsonException {
        writer.writeEntry("updatePeriodType", Common.TIME_PERIOD_CODES.getCode(updatePeriodType));
    }

    /** The updatePeriodType of the JSON, or null where it is missing. */
    protected Integer readUpdatePeriodType(JsonObject json) throws JsonException {
        String text = json.getString("updatePeriodType");
        if (text == null)
            return null;
        int value = Common.TIME_PERIOD_CODES.getId(text);
        if (value == -1)
            throw new TranslatableJsonException("emport.error.invalid", "updatePeriodType", text,
                    Common.TIME_PERIOD_CODES.getCodeList());
        return value;
    }
}
