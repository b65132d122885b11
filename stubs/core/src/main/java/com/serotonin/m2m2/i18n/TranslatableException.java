/*
 * The exception text is the untranslated key with its arguments.
 */
package com.serotonin.m2m2.i18n;

/** Stand-in core: an exception with a translatable message. */
public class TranslatableException extends Exception implements TranslatableExceptionI {
    private static final long serialVersionUID = 1L;
    private final TranslatableMessage translatableMessage;

    public TranslatableException(TranslatableMessage message) {
        super(message.toString());
        this.translatableMessage = message;
    }

    @Override
    public TranslatableMessage getTranslatableMessage() {
        return translatableMessage;
    }
}
