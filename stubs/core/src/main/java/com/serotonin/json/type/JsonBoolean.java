package com.serotonin.json.type;

/** Stand-in core: a JSON boolean. */
public class JsonBoolean extends JsonValue {
    private final boolean value;

    public JsonBoolean(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public Object toNative() {
        return value;
    }
}
