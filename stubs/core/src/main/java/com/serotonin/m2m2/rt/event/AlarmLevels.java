package com.serotonin.m2m2.rt.event;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: the alarm levels of events, by their ids. */
public enum AlarmLevels {
    NONE(0), INFORMATION(1), IMPORTANT(2), WARNING(3), URGENT(4), CRITICAL(5), LIFE_SAFETY(6), DO_NOT_LOG(-2),
    IGNORE(-3);

    private final int value;

    AlarmLevels(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AlarmLevels fromValue(int value) {
        for (AlarmLevels level : values())
            if (level.value == value)
                return level;
        throw new IllegalArgumentException("Unknown alarm level " + value);
    }

    /** The text of an alarm level id. */
    public static TranslatableMessage getAlarmLevelMessage(int value) {
        return new TranslatableMessage("common.alarmLevel." + fromValue(value).name().toLowerCase());
    }
}
