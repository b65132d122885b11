package com.tallaren.mango.rest.v2.exception;

import org.springframework.http.HttpStatus;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: a v2 REST error with its status and its cause or message (answered as GenericRestException). */
public abstract class AbstractRestV2Exception extends GenericRestException {
    private static final long serialVersionUID = 1L;

    public AbstractRestV2Exception(HttpStatus status, Throwable cause) {
        super(status, new TranslatableMessage("common.default", String.valueOf(cause.getMessage())));
        initCause(cause);
    }

    public AbstractRestV2Exception(HttpStatus status, MangoRestErrorCode code, TranslatableMessage message) {
        super(status, message);
    }
}
