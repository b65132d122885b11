package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

// Stand-in for the BACnet library's NotifyType (called members only): the kind of an event notification.
public class NotifyType extends Enumerated {
    public static NotifyType forId(int id) {
        return lookupId(NotifyType.class, id, NotifyType::new);
    }

    public static String nameForId(int id) {
        return lookupName(NotifyType.class, id);
    }

    public static NotifyType forName(String name) {
        return lookupName(NotifyType.class, name);
    }

    public NotifyType(int value) {
        super(value);
    }
}
