package com.tallaren.mango.util.exception;

/** Stand-in core: the item asked for does not exist; REST answers 404. */
public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super("Not found");
    }
}
