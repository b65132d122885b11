package org.projecthaystack;

/** Stand-in for the Haystack toolkit's HNA (called members only): "not available". */
public final class HNA extends HVal {
    public static final HNA VAL = new HNA();

    private HNA() {
    }

    @Override
    public String toZinc() {
        return "NA";
    }
}
