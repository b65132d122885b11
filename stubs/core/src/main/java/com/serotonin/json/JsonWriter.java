/*
 * Converts a Java value to JSON text by walking it through reflection over its @JsonProperty
 * fields and jsonWrite, then printing with Jackson. The JsonContext handed to the constructor is
 * ignored here, unlike the serotonin library's writer, which keeps the context and looks up its
 * converters for each class.
 */
package com.serotonin.json;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonArray;
import com.serotonin.json.type.JsonBoolean;
import com.serotonin.json.type.JsonNumber;
import com.serotonin.json.type.JsonObject;
import com.serotonin.json.type.JsonString;
import com.serotonin.json.type.JsonValue;

/**
 * Stand-in core: writes objects as JSON text. An object is written with its {@code @JsonProperty} fields (from
 * its top superclass down) and then, where it is JsonSerializable, its own jsonWrite entries.
 */
public class JsonWriter {
    private static final ObjectMapper TEXT = new ObjectMapper();
    private final Writer writer;
    private boolean prettyOutput;

    public JsonWriter(JsonContext context, Writer writer) {
        this.writer = writer;
    }

    public void setPrettyOutput(boolean prettyOutput) {
        this.prettyOutput = prettyOutput;
    }

    /**
     * This stub ignores the indent, unlike the serotonin library's writer, which keeps it for
     * pretty output. Pretty text here always comes from Jackson's default pretty printer.
     */
    public void setPrettyIndent(int indent) {
        // The pretty output is indented by two spaces.
    }

    public void writeObject(Object value) throws IOException, JsonException {
        writer.write(toText(toJsonValue(value), prettyOutput));
        writer.flush();
    }

    public static String toText(JsonValue value, boolean pretty) {
        try {
            Object o = value == null ? null : value.toNative();
            return pretty ? TEXT.writerWithDefaultPrettyPrinter().writeValueAsString(o) : TEXT.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Converts a Java value to a JSON value. */
    public static JsonValue toJsonValue(Object value) throws IOException, JsonException {
        if (value == null || value instanceof JsonValue)
            return (JsonValue) value;
        if (value instanceof String || value instanceof Character || value instanceof Enum)
            return new JsonString(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
        if (value instanceof Boolean)
            return new JsonBoolean((Boolean) value);
        if (value instanceof Number) {
            try {
                return new JsonNumber(new BigDecimal(value.toString()));
            } catch (NumberFormatException e) {
                return new JsonString(value.toString());
            }
        }
        if (value.getClass().isArray() || value instanceof Iterable) {
            JsonArray a = new JsonArray();
            if (value instanceof Iterable)
                for (Object o : (Iterable<?>) value)
                    a.add(toJsonValue(o));
            else
                for (int i = 0; i < Array.getLength(value); i++)
                    a.add(toJsonValue(Array.get(value, i)));
            return a;
        }
        JsonObject o = new JsonObject();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                o.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
            return o;
        }
        try {
            for (Field f : properties(value.getClass()))
                o.put(f.getName(), toJsonValue(f.get(value)));
        } catch (IllegalAccessException e) {
            throw new JsonException(e);
        }
        if (value instanceof JsonSerializable)
            ((JsonSerializable) value).jsonWrite(new ObjectWriter(o));
        return o;
    }

    /** The {@code @JsonProperty} fields of the class, from its top superclass down. */
    static List<Field> properties(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        if (cls == null || cls == Object.class)
            return fields;
        fields.addAll(properties(cls.getSuperclass()));
        for (Field f : cls.getDeclaredFields())
            if (f.isAnnotationPresent(JsonProperty.class) && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                fields.add(f);
            }
        return fields;
    }
}
