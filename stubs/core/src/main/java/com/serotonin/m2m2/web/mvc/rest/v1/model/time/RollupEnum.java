package com.serotonin.m2m2.web.mvc.rest.v1.model.time;

/** Stand-in core: the rollups of point values; some also apply to non-numeric points. */
public enum RollupEnum {
    NONE(true, 0), AVERAGE(false, 1), DELTA(false, 2), MINIMUM(false, 3), MAXIMUM(false, 4), ACCUMULATOR(false, 5),
    SUM(false, 6), START(true, 7), FIRST(true, 8), LAST(true, 9), COUNT(true, 10), INTEGRAL(false, 11);

    private final boolean nonNumericSupport;
    private final int id;

    RollupEnum(boolean nonNumericSupport, int id) {
        this.nonNumericSupport = nonNumericSupport;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean nonNumericSupport() {
        return nonNumericSupport;
    }

    public static RollupEnum convertTo(int id) {
        for (RollupEnum r : values())
            if (r.id == id)
                return r;
        throw new IllegalArgumentException("Unknown rollup " + id);
    }

    /** The id of a rollup's name, or -1. */
    public static int getFromCode(String code) {
        for (RollupEnum r : values())
            if (r.name().equalsIgnoreCase(code))
                return r.id;
        return -1;
    }
}
