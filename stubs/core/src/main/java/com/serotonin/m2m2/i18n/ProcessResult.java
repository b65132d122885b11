/*
 * Messages keep their insertion order and data its key insertion order; getHasMessages is true for
 * a message of any level, and both getters hand out the live collections.
 */
package com.serotonin.m2m2.i18n;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in core: the messages and data a validation or a DWR call answers with. */
public class ProcessResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<ProcessMessage> messages = new ArrayList<>();
    private final Map<String, Object> data = new LinkedHashMap<>();

    public void addContextualMessage(String contextKey, String contextualMessageKey, Object... params) {
        messages.add(new ProcessMessage(contextKey, new TranslatableMessage(contextualMessageKey, params)));
    }

    public void addContextualMessage(String contextKey, TranslatableMessage message) {
        messages.add(new ProcessMessage(contextKey, message));
    }

    public void addGenericMessage(String genericMessageKey, Object... params) {
        messages.add(new ProcessMessage(new TranslatableMessage(genericMessageKey, params)));
    }

    public void addMessage(TranslatableMessage genericMessage) {
        messages.add(new ProcessMessage(genericMessage));
    }

    public void addMessage(ProcessMessage.Level level, TranslatableMessage genericMessage) {
        messages.add(new ProcessMessage(genericMessage, level));
    }

    public void addMessage(ProcessMessage message) {
        messages.add(message);
    }

    public boolean getHasMessages() {
        return !messages.isEmpty();
    }

    public List<ProcessMessage> getMessages() {
        return messages;
    }

    public void addData(String key, Object value) {
        data.put(key, value);
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return messages + " " + data.keySet();
    }
}
