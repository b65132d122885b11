package com.tallaren.mango.util.exception;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: an unchecked error with a translatable message. */
public class TranslatableRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final TranslatableMessage translatableMessage;

    public TranslatableRuntimeException(TranslatableMessage message) {
        this(message, null);
    }

    public TranslatableRuntimeException(TranslatableMessage message, Throwable cause) {
        super(message.translate(Common.getTranslations()), cause);
        this.translatableMessage = message;
    }

    public TranslatableMessage getTranslatableMessage() {
        return translatableMessage;
    }
}
