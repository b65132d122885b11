// Stand-in for the PakBus library's ValueBase (called members only).
package com.campbellsci.pakbus;

/** One value of a record. Types: 6 integer, 9 float, 10 boolean, 11 string. */
public class ValueBase {
    public static final int INT = 6, FLOAT = 9, BOOL = 10, STRING = 11;

    private final int type;
    private final String name;
    private final Object value;

    public ValueBase(int type, String name, Object value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public int get_data_type() {
        return type;
    }

    public String get_name() {
        return name;
    }

    public int to_int() {
        if (value instanceof Number)
            return (int) Math.round(((Number) value).doubleValue());
        double d = to_double();
        return Double.isNaN(d) ? 0 : (int) Math.round(d);
    }

    public double to_double() {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
            return s.equalsIgnoreCase("true") ? 1 : 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public String format() {
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return format();
    }
}
