package com.serotonin;

/** Stand-in core: an error that can't happen unless the program is wrong. */
public class ShouldNeverHappenException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ShouldNeverHappenException(String message) {
        super(message);
    }

    public ShouldNeverHappenException(Throwable cause) {
        super(cause);
    }
}
