package com.tallaren.mango.rest.v2.exception;

import org.springframework.http.HttpStatus;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: the item asked for does not exist. */
public class NotFoundRestException extends GenericRestException {
    private static final long serialVersionUID = 1L;

    public NotFoundRestException() {
        super(HttpStatus.NOT_FOUND, new TranslatableMessage("common.default", "Item does not exist"));
    }
}
