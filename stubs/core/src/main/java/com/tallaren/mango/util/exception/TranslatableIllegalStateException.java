package com.tallaren.mango.util.exception;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: an illegal state with a translatable message. */
public class TranslatableIllegalStateException extends IllegalStateException {
    private static final long serialVersionUID = 1L;
    private final TranslatableMessage translatableMessage;

    public TranslatableIllegalStateException(TranslatableMessage message) {
        super(message.translate(Common.getTranslations()));
        this.translatableMessage = message;
    }

    public TranslatableMessage getTranslatableMessage() {
        return translatableMessage;
    }
}
