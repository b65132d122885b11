package com.serotonin.util;

/** Stand-in core: string helpers. */
public class StringUtils {
    /** Compares two strings, nulls first. */
    public static int compareStrings(String s1, String s2, boolean ignoreCase) {
        if (s1 == null)
            return s2 == null ? 0 : -1;
        if (s2 == null)
            return 1;
        return ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
    }
}
