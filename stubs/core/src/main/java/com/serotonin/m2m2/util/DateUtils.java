package com.serotonin.m2m2.util;

import java.util.concurrent.TimeUnit;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: date helpers. */
public class DateUtils {
    /** A duration in its largest whole unit, e.g. 600000 ms is "10 minutes". */
    public static TranslatableMessage getDuration(long millis) {
        if (millis % TimeUnit.DAYS.toMillis(1) == 0 && millis > 0)
            return new TranslatableMessage("common.duration.days", millis / TimeUnit.DAYS.toMillis(1));
        if (millis % TimeUnit.HOURS.toMillis(1) == 0 && millis > 0)
            return new TranslatableMessage("common.duration.hours", millis / TimeUnit.HOURS.toMillis(1));
        if (millis % TimeUnit.MINUTES.toMillis(1) == 0 && millis > 0)
            return new TranslatableMessage("common.duration.minutes", millis / TimeUnit.MINUTES.toMillis(1));
        if (millis % 1000 == 0)
            return new TranslatableMessage("common.duration.seconds", millis / 1000);
        return new TranslatableMessage("common.duration.millis", millis);
    }
}
