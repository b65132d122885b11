package com.tallaren.mango.rest.v2.exception;

import org.springframework.http.HttpStatus;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: the request is not valid. */
public class BadRequestException extends GenericRestException {
    private static final long serialVersionUID = 1L;

    public BadRequestException(TranslatableMessage message) {
        super(HttpStatus.BAD_REQUEST, message);
    }
}
