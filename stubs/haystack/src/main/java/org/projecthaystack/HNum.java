package org.projecthaystack;

import java.util.Objects;

/** Stand-in for the Haystack toolkit's HNum (called members only): a number with an optional unit. */
public final class HNum extends HVal {
    public final double val;
    public final String unit;

    private HNum(double val, String unit) {
        this.val = val;
        this.unit = unit;
    }

    public static HNum make(double val) {
        return new HNum(val, null);
    }

    /**
     * Accepts any unit string here, unlike the Haystack toolkit, which throws
     * IllegalArgumentException for an invalid unit name.
     */
    public static HNum make(double val, String unit) {
        return new HNum(val, unit);
    }

    @Override
    public String toZinc() {
        String s;
        if (Double.isNaN(val))
            s = "NaN";
        else if (Double.isInfinite(val))
            s = val > 0 ? "INF" : "-INF";
        else if (val == Math.rint(val) && Math.abs(val) < 1e15)
            s = Long.toString((long) val);
        else
            s = Double.toString(val);
        return unit == null ? s : s + unit;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HNum && Double.compare(((HNum) o).val, val) == 0 && Objects.equals(((HNum) o).unit, unit);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(val);
    }
}
