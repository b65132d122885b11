package com.serotonin.m2m2.rt.event;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.ExportCodes;

/** Stand-in core: the alarm levels of events. */
public class AlarmLevels {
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

    public static TranslatableMessage getAlarmLevelMessage(int level) {
        return new TranslatableMessage(CODES.getKey(level));
    }
}
