package com.tallaren.mango.util.exception;

/** Stand-in core: the thing asked for does not exist. */
public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super("Not found");
    }
}
