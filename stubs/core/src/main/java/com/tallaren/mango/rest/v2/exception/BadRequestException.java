package com.tallaren.mango.rest.v2.exception;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: a REST request that is wrong (HTTP 400), with its message. */
public class BadRequestException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final TranslatableMessage translatableMessage;

    public BadRequestException(TranslatableMessage message) {
        super(message.toString());
        this.translatableMessage = message;
    }

    public TranslatableMessage getTranslatableMessage() {
        return translatableMessage;
    }
}
