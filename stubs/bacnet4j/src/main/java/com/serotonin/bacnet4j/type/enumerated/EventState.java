package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

// Stand-in for the BACnet library's EventState (called members only): the event state of an object.
public class EventState extends Enumerated {
    public static EventState forId(int id) {
        return lookupId(EventState.class, id, EventState::new);
    }

    public static String nameForId(int id) {
        return lookupName(EventState.class, id);
    }

    public static EventState forName(String name) {
        return lookupName(EventState.class, name);
    }

    public EventState(int value) {
        super(value);
    }
}
