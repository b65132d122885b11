/*
 * A checked exception for JSON conversion failures.
 */
package com.serotonin.json;

/** Stand-in core: a JSON conversion failure. */
public class JsonException extends Exception {
    private static final long serialVersionUID = 1L;

    public JsonException(String message) {
        super(message);
    }

    public JsonException(Throwable cause) {
        super(cause);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
