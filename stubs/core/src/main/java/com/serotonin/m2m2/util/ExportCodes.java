package com.serotonin.m2m2.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in core: maps the ids of a type to export codes and translation keys. */
public class ExportCodes {
    private final Map<Integer, String[]> elements = new LinkedHashMap<>();

    public void addElement(int id, String code) {
        addElement(id, code, code);
    }

    public void addElement(int id, String code, String key) {
        elements.put(id, new String[] { code, key });
    }

    public String getCode(int id) {
        String[] e = elements.get(id);
        return e == null ? null : e[0];
    }

    public String getKey(int id) {
        String[] e = elements.get(id);
        return e == null ? null : e[1];
    }

    public int getId(String code, int... excludeIds) {
        for (Map.Entry<Integer, String[]> e : elements.entrySet())
            if (e.getValue()[0].equalsIgnoreCase(code) && !contains(excludeIds, e.getKey()))
                return e.getKey();
        return -1;
    }

    public boolean isValidId(int id, int... excludeIds) {
        return elements.containsKey(id) && !contains(excludeIds, id);
    }

    public List<String> getCodeList(int... excludeIds) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<Integer, String[]> e : elements.entrySet())
            if (!contains(excludeIds, e.getKey()))
                result.add(e.getValue()[0]);
        return result;
    }

    private static boolean contains(int[] ids, int id) {
        for (int i : ids)
            if (i == id)
                return true;
        return false;
    }
}
