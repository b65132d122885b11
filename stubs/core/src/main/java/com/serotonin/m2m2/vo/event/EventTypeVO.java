package com.serotonin.m2m2.vo.event;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: an event type that an object declares, with its description and alarm level. */
public class EventTypeVO {
    private final String type;
    private final String subtype;
    private final int typeRef1;
    private final int typeRef2;
    private final TranslatableMessage description;
    private final int alarmLevel;

    public EventTypeVO(String type, String subtype, int typeRef1, int typeRef2, TranslatableMessage description,
            int alarmLevel) {
        this.type = type;
        this.subtype = subtype;
        this.typeRef1 = typeRef1;
        this.typeRef2 = typeRef2;
        this.description = description;
        this.alarmLevel = alarmLevel;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public int getTypeRef1() {
        return typeRef1;
    }

    public int getTypeRef2() {
        return typeRef2;
    }

    public TranslatableMessage getDescription() {
        return description;
    }

    public int getAlarmLevel() {
        return alarmLevel;
    }
}
