package org.projecthaystack;

/** Stand-in for the Haystack toolkit's UnknownNameException (called members only): the message is the name. */
public class UnknownNameException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnknownNameException(String name) {
        super(name);
    }
}
