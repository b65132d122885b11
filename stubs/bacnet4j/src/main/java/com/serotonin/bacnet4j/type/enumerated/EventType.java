package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

// Stand-in for the BACnet library's EventType (called members only): the algorithm of an event notification.
public class EventType extends Enumerated {
    public static EventType forId(int id) {
        return lookupId(EventType.class, id, EventType::new);
    }

    public static String nameForId(int id) {
        return lookupName(EventType.class, id);
    }

    public static EventType forName(String name) {
        return lookupName(EventType.class, name);
    }

    public EventType(int value) {
        super(value);
    }
}
