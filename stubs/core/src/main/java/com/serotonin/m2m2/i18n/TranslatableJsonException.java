package com.serotonin.m2m2.i18n;

import com.serotonin.json.JsonException;

/** Stand-in core: a JSON import failure with a translatable message. */
public class TranslatableJsonException extends JsonException {
    private static final long serialVersionUID = 1L;
    private final TranslatableMessage msg;

    public TranslatableJsonException(String key, Object... args) {
        super(key);
        this.msg = new TranslatableMessage(key, args);
    }

    public TranslatableMessage getMsg() {
        return msg;
    }
}
