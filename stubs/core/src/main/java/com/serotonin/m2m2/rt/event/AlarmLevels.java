package com.serotonin.m2m2.rt.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.ExportCodes;

/** Stand-in core: the alarm levels of events (ids); an instance is one level, written as its code. */
public class AlarmLevels implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    public static final int IGNORE = -3;
    public static final int DO_NOT_LOG = -2;
    public static final int NONE = 0;
    public static final int INFORMATION = 1;
    public static final int IMPORTANT = 2;
    public static final int WARNING = 3;
    public static final int URGENT = 4;
    public static final int CRITICAL = 5;
    public static final int LIFE_SAFETY = 6;

    public static final ExportCodes CODES = new ExportCodes();
    static {
        String[] codes = { "IGNORE", "DO_NOT_LOG", "", "NONE", "INFORMATION", "IMPORTANT", "WARNING", "URGENT",
                "CRITICAL", "LIFE_SAFETY" };
        for (int i = 0; i < codes.length; i++)
            if (!codes[i].isEmpty())
                CODES.addElement(i - 3, codes[i], "common.alarmLevel." + codes[i].toLowerCase());
    }

    private final int value;

    private AlarmLevels(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    @JsonValue
    public String getCode() {
        return CODES.getCode(value);
    }

    /** The level of a code, or null for an unknown code. */
    @JsonCreator
    public static AlarmLevels fromCode(String code) {
        int id = CODES.getId(code);
        return id == -1 ? null : new AlarmLevels(id);
    }

    public static TranslatableMessage getAlarmLevelMessage(int level) {
        return new TranslatableMessage(CODES.getKey(level));
    }
}
