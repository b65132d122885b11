package com.serotonin.json.type;

import com.serotonin.json.JsonWriter;

/** Stand-in core: a parsed JSON value. */
public abstract class JsonValue {
    public JsonObject toJsonObject() {
        return (JsonObject) this;
    }

    public JsonArray toJsonArray() {
        return (JsonArray) this;
    }

    /** The plain Java value: String, BigDecimal, Boolean, List or Map. */
    public abstract Object toNative();

    @Override
    public String toString() {
        return JsonWriter.toText(this, false);
    }
}
