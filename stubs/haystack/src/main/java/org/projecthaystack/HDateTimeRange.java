package org.projecthaystack;

/** Stand-in for the Haystack toolkit's HDateTimeRange (called members only): start inclusive, end exclusive. */
public final class HDateTimeRange {
    public final HDateTime start;
    public final HDateTime end;

    private HDateTimeRange(HDateTime start, HDateTime end) {
        this.start = start;
        this.end = end;
    }

    public static HDateTimeRange make(HDateTime start, HDateTime end) {
        return new HDateTimeRange(start, end);
    }

    public boolean contains(HDateTime ts) {
        return ts.millis() >= start.millis() && ts.millis() < end.millis();
    }
}
