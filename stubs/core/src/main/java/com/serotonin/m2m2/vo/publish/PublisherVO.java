package com.serotonin.m2m2.vo.publish;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonArray;
import com.serotonin.json.type.JsonObject;
import com.serotonin.json.type.JsonValue;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.PublisherDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.m2m2.rt.publish.PublisherRT;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.event.EventTypeVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublisherModel;

/**
 * Stand-in core: the settings of a publisher and its published points. Stored serialized; its JSON is its
 * {@code @JsonProperty} fields and the entries of jsonWrite, with the points as an array.
 */
public abstract class PublisherVO<T extends PublishedPointVO> implements Serializable, JsonSerializable {
    private static final long serialVersionUID = 1L;
    private int id = Common.NEW_ID;
    private String xid;
    private String name;
    private boolean enabled;
    protected List<T> points = new ArrayList<>();
    private Map<Integer, Integer> alarmLevels = new HashMap<>();
    private transient PublisherDefinition definition;

    abstract public TranslatableMessage getConfigDescription();

    abstract public PublisherRT<T> createPublisherRT();

    abstract protected T createPublishedPointInstance();

    abstract protected void getEventTypesImpl(List<EventTypeVO> eventTypes);

    abstract public ExportCodes getEventCodes();

    abstract public AbstractPublisherModel<?, ?> asModel();

    public static void addDefaultEventCodes(ExportCodes codes) {
        codes.addElement(PublisherRT.POINT_DISABLED_EVENT, "POINT_DISABLED_EVENT");
        codes.addElement(PublisherRT.QUEUE_SIZE_WARNING_EVENT, "QUEUE_SIZE_WARNING_EVENT");
    }

    public List<EventTypeVO> getEventTypes() {
        List<EventTypeVO> list = new ArrayList<>();
        getEventTypesImpl(list);
        return list;
    }

    public int getAlarmLevel(int eventId, int defaultLevel) {
        return alarmLevels.getOrDefault(eventId, defaultLevel);
    }

    public void setAlarmLevel(int eventId, int level) {
        alarmLevels.put(eventId, level);
    }

    /** Adds what the edit page shows beside the publisher. */
    public void addEditContext(Map<String, Object> model) {
    }

    public void validate(ProcessResult response) {
        if (StringUtils.isBlank(xid))
            response.addContextualMessage("xid", "validate.required");
        else if (!PublisherDao.getInstance().isXidUnique(xid, id))
            response.addContextualMessage("xid", "validate.xidUsed");
        if (StringUtils.isBlank(name))
            response.addContextualMessage("name", "validate.required");
        Set<Integer> ids = new HashSet<>();
        for (T point : points) {
            if (DataPointDao.getInstance().get(point.getDataPointId()) == null)
                response.addContextualMessage("points", "validate.publisher.missingPoint", point.getDataPointId());
            else if (!ids.add(point.getDataPointId()))
                response.addContextualMessage("points", "validate.publisher.duplicatePoint",
                        DataPointDao.getInstance().get(point.getDataPointId()).getXid());
        }
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        writer.writeEntry("xid", xid);
        writer.writeEntry("type", getDefinition().getPublisherTypeName());
        writer.writeEntry("name", name);
        writer.writeEntry("enabled", enabled);
        writer.writeEntry("points", points);
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        if (jsonObject.containsKey("name"))
            name = jsonObject.getString("name");
        if (jsonObject.containsKey("enabled"))
            enabled = jsonObject.getBoolean("enabled");
        JsonArray array = jsonObject.getJsonArray("points");
        if (array != null) {
            points.clear();
            for (JsonValue jv : array) {
                T point = createPublishedPointInstance();
                reader.readInto(point, jv);
                points.add(point);
            }
        }
    }

    public PublisherDefinition getDefinition() {
        if (definition == null)
            for (PublisherDefinition def : ModuleRegistry.getDefinitions(PublisherDefinition.class))
                if (def.baseCreatePublisherVO().getClass() == getClass())
                    definition = def;
        return definition;
    }

    public void setDefinition(PublisherDefinition definition) {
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

    public List<T> getPoints() {
        return points;
    }

    public void setPoints(List<T> points) {
        this.points = points;
    }
}
