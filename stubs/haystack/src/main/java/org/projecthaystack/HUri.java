package org.projecthaystack;

/** Stand-in for the Haystack toolkit's HUri (called members only). */
public final class HUri extends HVal {
    public final String val;

    private HUri(String val) {
        this.val = val;
    }

    public static HUri make(String val) {
        return val == null ? null : new HUri(val);
    }

    @Override
    public String toZinc() {
        return HStr.quote(val, '`');
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HUri && ((HUri) o).val.equals(val);
    }

    @Override
    public int hashCode() {
        return val.hashCode();
    }
}
