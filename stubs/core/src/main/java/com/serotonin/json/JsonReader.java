/*
 * Parses the whole text with Jackson, floats as BigDecimal, into a JsonValue tree, then converts
 * values to a requested Java type by reflection. Numbers go through BigDecimal, with exact
 * conversion for integral types. Enums are matched by name, and arrays, collections and maps are
 * filled element by element. Any other class is built by its no-argument constructor and filled by
 * readInto, which sets its @JsonProperty fields and then calls jsonRead where the object is
 * JsonSerializable.
 */
package com.serotonin.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonArray;
import com.serotonin.json.type.JsonBoolean;
import com.serotonin.json.type.JsonNumber;
import com.serotonin.json.type.JsonObject;
import com.serotonin.json.type.JsonString;
import com.serotonin.json.type.JsonValue;

/**
 * Stand-in core: reads JSON text into values and objects. An object gets its {@code @JsonProperty} fields
 * (from its top superclass down) and then, where it is JsonSerializable, its own jsonRead.
 */
public class JsonReader {
    private static final ObjectMapper PARSER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private final String text;

    public JsonReader(JsonContext context, String text) {
        this.text = text;
    }

    public JsonReader(JsonContext context, Reader reader) throws IOException {
        StringWriter out = new StringWriter();
        reader.transferTo(out);
        this.text = out.toString();
    }

    /** The parsed text. */
    public JsonValue inflate() throws JsonException {
        try {
            return toJsonValue(PARSER.readTree(text));
        } catch (IOException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }

    public Object read(Type type) throws JsonException {
        return read(type, inflate());
    }

    private static JsonValue toJsonValue(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode())
            return null;
        if (node.isObject()) {
            JsonObject o = new JsonObject();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                o.put(e.getKey(), toJsonValue(e.getValue()));
            }
            return o;
        }
        if (node.isArray()) {
            JsonArray a = new JsonArray();
            for (JsonNode n : node)
                a.add(toJsonValue(n));
            return a;
        }
        if (node.isNumber())
            return new JsonNumber(node.decimalValue());
        if (node.isBoolean())
            return new JsonBoolean(node.booleanValue());
        return new JsonString(node.asText());
    }

    /** Converts the value to the given type. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object read(Type type, JsonValue value) throws JsonException {
        if (value == null)
            return null;
        Class<?> raw = rawClass(type);
        try {
            if (JsonValue.class.isAssignableFrom(raw))
                return value;
            if (raw == Object.class)
                return value.toNative();
            if (raw == String.class)
                return String.valueOf(value.toNative());
            if (raw == boolean.class || raw == Boolean.class)
                return value instanceof JsonBoolean ? ((JsonBoolean) value).booleanValue()
                        : Boolean.parseBoolean(String.valueOf(value.toNative()));
            if (raw == char.class || raw == Character.class)
                return String.valueOf(value.toNative()).charAt(0);
            if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
                BigDecimal n = new BigDecimal(String.valueOf(value.toNative()));
                if (raw == int.class || raw == Integer.class)
                    return n.intValueExact();
                if (raw == long.class || raw == Long.class)
                    return n.longValueExact();
                if (raw == short.class || raw == Short.class)
                    return n.shortValueExact();
                if (raw == byte.class || raw == Byte.class)
                    return n.byteValueExact();
                if (raw == float.class || raw == Float.class)
                    return n.floatValue();
                if (raw == double.class || raw == Double.class)
                    return n.doubleValue();
                return n;
            }
            if (raw.isEnum())
                return Enum.valueOf((Class) raw, String.valueOf(value.toNative()));
            if (raw.isArray()) {
                JsonArray a = value.toJsonArray();
                Type component = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType()
                        : raw.getComponentType();
                Object array = Array.newInstance(rawClass(component), a.size());
                for (int i = 0; i < a.size(); i++)
                    Array.set(array, i, read(component, a.get(i)));
                return array;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                Collection c = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
                for (JsonValue v : value.toJsonArray())
                    c.add(read(typeArgument(type, 0), v));
                return c;
            }
            if (Map.class.isAssignableFrom(raw)) {
                Map m = new LinkedHashMap<>();
                for (Map.Entry<String, JsonValue> e : value.toJsonObject().entrySet())
                    m.put(read(typeArgument(type, 0), new JsonString(e.getKey())), read(typeArgument(type, 1), e.getValue()));
                return m;
            }
            Constructor<?> c = raw.getDeclaredConstructor();
            c.setAccessible(true);
            Object o = c.newInstance();
            readInto(o, value);
            return o;
        } catch (JsonException e) {
            throw e;
        } catch (Exception e) {
            throw new JsonException("Can't read " + value + " as " + type.getTypeName() + ": " + e, e);
        }
    }

    /** Fills the object from a JSON object: its {@code @JsonProperty} fields, then its own jsonRead. */
    public void readInto(Object target, JsonValue value) throws JsonException {
        JsonObject json = value.toJsonObject();
        for (Field f : JsonWriter.properties(target.getClass())) {
            if (!json.containsKey(f.getName()) || json.get(f.getName()) == null && f.getType().isPrimitive())
                continue;
            try {
                f.set(target, read(f.getGenericType(), json.get(f.getName())));
            } catch (IllegalAccessException e) {
                throw new JsonException(e);
            }
        }
        if (target instanceof JsonSerializable)
            ((JsonSerializable) target).jsonRead(this, json);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class)
            return (Class<?>) type;
        if (type instanceof ParameterizedType)
            return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof GenericArrayType)
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length > index)
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        return Object.class;
    }
}
