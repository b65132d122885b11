package org.projecthaystack;

/** Stand-in for the Haystack toolkit's HHisItem (called members only): one timestamped history value. */
public final class HHisItem {
    public final HDateTime ts;
    public final HVal val;

    private HHisItem(HDateTime ts, HVal val) {
        this.ts = ts;
        this.val = val;
    }

    public static HHisItem make(HDateTime ts, HVal val) {
        return new HHisItem(ts, val);
    }
}
