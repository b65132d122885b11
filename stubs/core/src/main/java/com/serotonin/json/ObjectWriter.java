package com.serotonin.json;

import java.io.IOException;

import com.serotonin.json.type.JsonObject;

/** Stand-in core: writes the entries of one JSON object (handed to JsonSerializable.jsonWrite). */
public class ObjectWriter {
    private final JsonObject object;

    public ObjectWriter(JsonObject object) {
        this.object = object;
    }

    public void writeEntry(String name, Object value) throws IOException, JsonException {
        object.put(name, JsonWriter.toJsonValue(value));
    }
}
