package org.projecthaystack;

/** Stand-in for the Haystack toolkit's HRef (called members only): equal by its value. */
public final class HRef extends HVal {
    public final String val;

    private HRef(String val) {
        this.val = val;
    }

    public static HRef make(String val) {
        return new HRef(val);
    }

    @Override
    public String toZinc() {
        return "@" + val;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HRef && ((HRef) o).val.equals(val);
    }

    @Override
    public int hashCode() {
        return val.hashCode();
    }
}
