package org.projecthaystack;

/** Stand-in for the Haystack toolkit's HBool (called members only). */
public final class HBool extends HVal {
    public static final HBool TRUE = new HBool(true);
    public static final HBool FALSE = new HBool(false);

    public final boolean val;

    private HBool(boolean val) {
        this.val = val;
    }

    public static HBool make(boolean val) {
        return val ? TRUE : FALSE;
    }

    @Override
    public String toZinc() {
        return val ? "T" : "F";
    }
}
