package org.projecthaystack;

/** Stand-in for the Haystack toolkit's HMarker (called members only). */
public final class HMarker extends HVal {
    public static final HMarker VAL = new HMarker();

    private HMarker() {
    }

    @Override
    public String toZinc() {
        return "M";
    }
}
