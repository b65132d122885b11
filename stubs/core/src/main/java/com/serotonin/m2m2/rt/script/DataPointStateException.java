package com.serotonin.m2m2.rt.script;

import com.serotonin.m2m2.i18n.TranslatableExceptionI;
import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: a point of a script's context is not in a state the script can use. */
public class DataPointStateException extends RuntimeException implements TranslatableExceptionI {
    private static final long serialVersionUID = 1L;
    private final TranslatableMessage translatableMessage;

    public DataPointStateException(TranslatableMessage message) {
        super(message.toString());
        this.translatableMessage = message;
    }

    @Override
    public TranslatableMessage getTranslatableMessage() {
        return translatableMessage;
    }
}
