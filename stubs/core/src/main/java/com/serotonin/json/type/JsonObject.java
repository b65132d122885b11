package com.serotonin.json.type;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in core: a JSON object, its members in order. */
public class JsonObject extends JsonValue {
    private final Map<String, JsonValue> members = new LinkedHashMap<>();

    public void put(String name, JsonValue value) {
        members.put(name, value);
    }

    public JsonValue get(String name) {
        return members.get(name);
    }

    public boolean containsKey(String name) {
        return members.containsKey(name);
    }

    public Set<Map.Entry<String, JsonValue>> entrySet() {
        return members.entrySet();
    }

    public int size() {
        return members.size();
    }

    /** The member as text, or null where it is missing or null. */
    public String getString(String name) {
        JsonValue v = members.get(name);
        return v == null ? null : String.valueOf(v.toNative());
    }

    /** The member as an int, or 0 where it is missing. */
    public int getInt(String name) {
        JsonValue v = members.get(name);
        return v == null ? 0 : v instanceof JsonNumber ? ((JsonNumber) v).intValue() : Integer.parseInt(getString(name));
    }

    public boolean getBoolean(String name) {
        JsonValue v = members.get(name);
        return v instanceof JsonBoolean ? ((JsonBoolean) v).booleanValue() : Boolean.parseBoolean(getString(name));
    }

    public JsonBoolean getJsonBoolean(String name) {
        return (JsonBoolean) members.get(name);
    }

    public JsonArray getJsonArray(String name) {
        return (JsonArray) members.get(name);
    }

    public JsonObject getJsonObject(String name) {
        return (JsonObject) members.get(name);
    }

    @Override
    public Object toNative() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonValue> e : members.entrySet())
            map.put(e.getKey(), e.getValue() == null ? null : e.getValue().toNative());
        return map;
    }
}
