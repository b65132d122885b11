package com.tallaren.mango.rest.v2.model;

import java.util.ArrayList;
import java.util.List;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: the validation messages of a REST request, by property. */
public class RestValidationResult {
    private final List<String[]> messages = new ArrayList<>();

    public void addError(String property, TranslatableMessage message) {
        messages.add(new String[] { property, message.toString() });
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    public List<String[]> getMessages() {
        return messages;
    }
}
