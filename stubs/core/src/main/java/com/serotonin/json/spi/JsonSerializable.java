package com.serotonin.json.spi;

import java.io.IOException;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.type.JsonObject;

/** Stand-in core: an object that writes and reads its JSON beside its {@code @JsonProperty} fields. */
public interface JsonSerializable {
    void jsonWrite(ObjectWriter writer) throws IOException, JsonException;

    void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException;
}
