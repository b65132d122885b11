package com.serotonin.json.type;

/** Stand-in core: a JSON string. */
public class JsonString extends JsonValue {
    private final String value;

    public JsonString(String value) {
        this.value = value;
    }

    @Override
    public Object toNative() {
        return value;
    }
}
