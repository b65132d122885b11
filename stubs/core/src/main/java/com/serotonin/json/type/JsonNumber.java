package com.serotonin.json.type;

import java.math.BigDecimal;

/** Stand-in core: a JSON number. */
public class JsonNumber extends JsonValue {
    private final BigDecimal value;

    public JsonNumber(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal bigDecimalValue() {
        return value;
    }

    public int intValue() {
        return value.intValue();
    }

    @Override
    public Object toNative() {
        return value;
    }
}
