package com.serotonin.json.type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in core: a JSON array. */
public class JsonArray extends JsonValue implements Iterable<JsonValue> {
    private final List<JsonValue> values = new ArrayList<>();

    public void add(JsonValue value) {
        values.add(value);
    }

    public JsonValue get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<JsonValue> iterator() {
        return values.iterator();
    }

    @Override
    public Object toNative() {
        List<Object> list = new ArrayList<>();
        for (JsonValue v : values)
            list.add(v == null ? null : v.toNative());
        return list;
    }
}
