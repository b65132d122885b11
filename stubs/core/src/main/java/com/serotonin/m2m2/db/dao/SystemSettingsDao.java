package com.serotonin.m2m2.db.dao;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.List;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.JsonWriter;
import com.serotonin.m2m2.Common;

/** Stand-in core: the system settings table. */
public class SystemSettingsDao {
    public static final SystemSettingsDao instance = new SystemSettingsDao();

    public String getValue(String key) {
        return getValue(key, null);
    }

    public String getValue(String key, String defaultValue) {
        List<String> list = Common.databaseProxy.getJdbcTemplate()
                .queryForList("select settingValue from systemSettings where settingName=?", String.class, key);
        return list.isEmpty() || list.get(0) == null ? defaultValue : list.get(0);
    }

    public int getIntValue(String key) {
        return getIntValue(key, 0);
    }

    public int getIntValue(String key, int defaultValue) {
        String s = getValue(key);
        return s == null ? defaultValue : Integer.parseInt(s);
    }

    public boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        String s = getValue(key);
        return s == null ? defaultValue : "Y".equals(s) || Boolean.parseBoolean(s);
    }

    public void setValue(String key, String value) {
        Common.databaseProxy.getJdbcTemplate().update("delete from systemSettings where settingName=?", key);
        if (value != null)
            Common.databaseProxy.getJdbcTemplate()
                    .update("insert into systemSettings (settingName, settingValue) values (?,?)", key, value);
    }

    /** A setting stored as JSON, read as the given type (the JSON of the {@code @JsonProperty} fields). */
    public Object getJsonObject(String key, Type type) {
        String json = getValue(key);
        try {
            return json == null ? null : new JsonReader(Common.JSON_CONTEXT, json).read(type);
        } catch (JsonException e) {
            throw new IllegalStateException("Setting " + key + ": " + e.getMessage(), e);
        }
    }

    public void setJsonObjectValue(String key, Object value) {
        StringWriter json = new StringWriter();
        try {
            new JsonWriter(Common.JSON_CONTEXT, json).writeObject(value);
        } catch (IOException | JsonException e) {
            throw new IllegalStateException("Setting " + key + ": " + e.getMessage(), e);
        }
        setValue(key, json.toString());
    }
}
