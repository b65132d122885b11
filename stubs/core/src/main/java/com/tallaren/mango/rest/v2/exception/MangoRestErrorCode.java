package com.tallaren.mango.rest.v2.exception;

/** Stand-in core: the error codes of v2 REST errors. */
public enum MangoRestErrorCode {
    GENERIC_500
}
