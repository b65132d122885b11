package org.projecthaystack;

/** Stand-in for the Haystack toolkit's HStr (called members only). */
public final class HStr extends HVal {
    public final String val;

    private HStr(String val) {
        this.val = val;
    }

    /** Null gives null, so a builder leaves the tag out. */
    public static HStr make(String val) {
        return val == null ? null : new HStr(val);
    }

    @Override
    public String toZinc() {
        return quote(val, '"');
    }

    static String quote(String s, char q) {
        StringBuilder sb = new StringBuilder().append(q);
        for (char c : s.toCharArray()) {
            switch (c) {
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '\b': sb.append("\\b"); break;
            case '\f': sb.append("\\f"); break;
            case '\\': sb.append("\\\\"); break;
            default:
                if (c == q)
                    sb.append('\\').append(c);
                else if (c < ' ')
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
        }
        return sb.append(q).toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HStr && ((HStr) o).val.equals(val);
    }

    @Override
    public int hashCode() {
        return val.hashCode();
    }
}
