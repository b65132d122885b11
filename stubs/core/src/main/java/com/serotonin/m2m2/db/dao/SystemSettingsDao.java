/*
 * Each setting is one row; setValue deletes the row and then inserts it, so a null value removes
 * the setting and later reads fall back to a module default. Booleans read true for Y or for true
 * in any case, and ints throw on text that is not a number.
 */
package com.serotonin.m2m2.db.dao;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.JsonWriter;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.SystemSettingsDefinition;

/**
 * Stand-in core: the system settings table. A key without a stored value has the default of the module's
 * SystemSettingsDefinition that names it; values to save are checked by every definition's validateSettings.
 */
public class SystemSettingsDao {
    public static final SystemSettingsDao instance = new SystemSettingsDao();

    public String getValue(String key) {
        List<String> list = Common.databaseProxy.getJdbcTemplate()
                .queryForList("select settingValue from systemSettings where settingName=?", String.class, key);
        if (!list.isEmpty() && list.get(0) != null)
            return list.get(0);
        Object def = getDefaultValue(key);
        return def == null ? null : def.toString();
    }

    public String getValue(String key, String defaultValue) {
        String s = getValue(key);
        return s == null ? defaultValue : s;
    }

    public static Object getDefaultValue(String key) {
        for (SystemSettingsDefinition def : ModuleRegistry.getDefinitions(SystemSettingsDefinition.class)) {
            // The first definition in registry order that has a non-null default for the key wins.
            Object value = def.getDefaultValues() == null ? null : def.getDefaultValues().get(key);
            if (value != null)
                return value;
        }
        return null;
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

    /** Checks the settings (typed values: String, Number, Boolean) with every module's definition. */
    public void validate(Map<String, Object> settings, ProcessResult response) {
        for (SystemSettingsDefinition def : ModuleRegistry.getDefinitions(SystemSettingsDefinition.class))
            def.validateSettings(settings, response);
    }

    public void updateSettings(Map<String, Object> settings) {
        for (Map.Entry<String, Object> e : settings.entrySet())
            setValue(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
    }
}
