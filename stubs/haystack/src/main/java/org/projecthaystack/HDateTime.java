package org.projecthaystack;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** Stand-in for the Haystack toolkit's HDateTime (called members only): epoch millis in a time zone. */
public final class HDateTime extends HVal {
    private final long millis;
    public final ZoneId tz;

    private HDateTime(long millis, ZoneId tz) {
        this.millis = millis;
        this.tz = tz;
    }

    /** In the default time zone. */
    public static HDateTime make(long millis) {
        return new HDateTime(millis, ZoneId.systemDefault());
    }

    public static HDateTime make(long millis, ZoneId tz) {
        return new HDateTime(millis, tz);
    }

    public long millis() {
        return millis;
    }

    /** Zone of a Haystack time zone name (the last part of the zone id), else the fallback. */
    public static ZoneId zone(String name, ZoneId fallback) {
        if (name.equals("UTC"))
            return ZoneOffset.UTC;
        for (String id : ZoneId.getAvailableZoneIds())
            if (id.equals(name) || id.endsWith("/" + name))
                return ZoneId.of(id);
        return fallback;
    }

    @Override
    public String toZinc() {
        String id = tz.getId();
        String name = tz instanceof ZoneOffset || id.endsWith("UTC") ? "UTC" : id.substring(id.lastIndexOf('/') + 1);
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(tz)) + " " + name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HDateTime && ((HDateTime) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }
}
