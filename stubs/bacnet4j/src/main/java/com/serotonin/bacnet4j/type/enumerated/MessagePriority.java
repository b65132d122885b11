package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

// Stand-in for the BACnet library's MessagePriority (called members only): the priority of a text message.
public class MessagePriority extends Enumerated {
    public static MessagePriority forId(int id) {
        return lookupId(MessagePriority.class, id, MessagePriority::new);
    }

    public static String nameForId(int id) {
        return lookupName(MessagePriority.class, id);
    }

    public static MessagePriority forName(String name) {
        return lookupName(MessagePriority.class, name);
    }

    public MessagePriority(int value) {
        super(value);
    }
}
