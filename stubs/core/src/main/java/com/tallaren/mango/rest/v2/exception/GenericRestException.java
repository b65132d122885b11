package com.tallaren.mango.rest.v2.exception;

import org.springframework.http.HttpStatus;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: a v2 REST error with its status and message. */
public class GenericRestException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final HttpStatus status;
    private final TranslatableMessage translatableMessage;

    public GenericRestException(HttpStatus status, TranslatableMessage message) {
        super(message == null ? status.getReasonPhrase() : message.toString());
        this.status = status;
        this.translatableMessage = message;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public TranslatableMessage getTranslatableMessage() {
        return translatableMessage;
    }
}
