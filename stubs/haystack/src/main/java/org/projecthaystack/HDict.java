package org.projecthaystack;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** Stand-in for the Haystack toolkit's HDict (called members only): an immutable map of tags. */
public class HDict {
    public static final HDict EMPTY = new HDict(Collections.emptyMap());

    final Map<String, HVal> map;

    HDict(Map<String, HVal> map) {
        this.map = Collections.unmodifiableMap(map);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean has(String name) {
        return map.containsKey(name);
    }

    /** Null when missing. */
    public HVal get(String name) {
        return map.get(name);
    }

    /** Throws UnknownNameException when missing and checked. */
    public HVal get(String name, boolean checked) {
        HVal v = map.get(name);
        if (v == null && checked)
            throw new UnknownNameException(name);
        return v;
    }

    /** The string of a Str tag, else null. */
    public String getStr(String name) {
        HVal v = map.get(name);
        return v instanceof HStr ? ((HStr) v).val : null;
    }

    /** The dis tag, else the id, else "????". */
    public String dis() {
        String dis = getStr("dis");
        if (dis != null)
            return dis;
        return has("id") ? get("id").toString() : "????";
    }

    public Set<Map.Entry<String, HVal>> entries() {
        return map.entrySet();
    }

    /** Tags in Zinc form: name, or name:value, separated by spaces. */
    public String toZinc() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, HVal> e : map.entrySet()) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(e.getKey());
            if (e.getValue() != HMarker.VAL)
                sb.append(':').append(e.getValue().toZinc());
        }
        return sb.toString();
    }

    /** A JSON object of the tags: a Str as its string, other values as their Zinc text. */
    public String toJson() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, HVal> e : map.entrySet()) {
            if (sb.length() > 1)
                sb.append(',');
            sb.append(HStr.quote(e.getKey(), '"')).append(':');
            HVal v = e.getValue();
            sb.append(HStr.quote(v instanceof HStr ? ((HStr) v).val : v.toZinc(), '"'));
        }
        return sb.append('}').toString();
    }

    @Override
    public String toString() {
        return toZinc();
    }
}
