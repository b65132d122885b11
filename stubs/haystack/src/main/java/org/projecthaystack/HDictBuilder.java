package org.projecthaystack;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Haystack toolkit's HDictBuilder (called members only). A null value leaves the tag out. */
public class HDictBuilder {
    private Map<String, HVal> map = new LinkedHashMap<>();

    /**
     * Tag names are not checked here, while the toolkit throws IllegalArgumentException for an
     * invalid tag name.
     */
    public HDictBuilder add(String name, HVal val) {
        if (val == null)
            map.remove(name);
        else
            map.put(name, val);
        return this;
    }

    public HDictBuilder add(String name, String val) {
        return add(name, HStr.make(val));
    }

    public HDictBuilder add(String name, long val) {
        return add(name, HNum.make(val));
    }

    public HDictBuilder add(HDict dict) {
        map.putAll(dict.map);
        return this;
    }

    public HDict toDict() {
        HDict d = new HDict(map);
        map = new LinkedHashMap<>();
        return d;
    }
}
