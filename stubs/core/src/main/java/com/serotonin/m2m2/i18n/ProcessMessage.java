package com.serotonin.m2m2.i18n;

import java.io.Serializable;

/** Stand-in core: one message of a validation or process result, generic or tied to a field. */
public class ProcessMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String contextKey;
    private final TranslatableMessage contextualMessage;
    private final TranslatableMessage genericMessage;
    private Level level = Level.error;

    public enum Level {
        error, warning, info
    }

    public ProcessMessage(String contextKey, TranslatableMessage contextualMessage) {
        this.contextKey = contextKey;
        this.contextualMessage = contextualMessage;
        this.genericMessage = null;
    }

    public ProcessMessage(TranslatableMessage genericMessage) {
        this.contextKey = null;
        this.contextualMessage = null;
        this.genericMessage = genericMessage;
    }

    public ProcessMessage(TranslatableMessage genericMessage, Level level) {
        this(genericMessage);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public String getContextKey() {
        return contextKey;
    }

    public TranslatableMessage getContextualMessage() {
        return contextualMessage;
    }

    public TranslatableMessage getGenericMessage() {
        return genericMessage;
    }

    @Override
    public String toString() {
        return contextKey == null ? String.valueOf(genericMessage) : contextKey + ": " + contextualMessage;
    }
}
