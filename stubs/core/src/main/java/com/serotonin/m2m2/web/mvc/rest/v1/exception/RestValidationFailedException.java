package com.serotonin.m2m2.web.mvc.rest.v1.exception;

/** Stand-in core: a v1 REST model failed its validation. */
public class RestValidationFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public RestValidationFailedException(String message) {
        super(message);
    }
}
