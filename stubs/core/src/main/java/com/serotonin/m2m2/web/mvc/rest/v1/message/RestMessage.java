package com.serotonin.m2m2.web.mvc.rest.v1.message;

import org.springframework.http.HttpStatus;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: a message of a v1 REST answer with its status. */
public class RestMessage {
    private final HttpStatus status;
    private final TranslatableMessage message;

    public RestMessage(HttpStatus status, TranslatableMessage message) {
        this.status = status;
        this.message = message;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public TranslatableMessage getMessage() {
        return message;
    }
}
