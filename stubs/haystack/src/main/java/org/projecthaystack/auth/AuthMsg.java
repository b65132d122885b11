package org.projecthaystack.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Haystack toolkit's AuthMsg (called members only): an authentication header
 * "scheme name=value, name=value"; the scheme and the names are read case-insensitively (lower case).
 */
public class AuthMsg {
    private final String scheme;
    private final Map<String, String> params;

    private AuthMsg(String scheme, Map<String, String> params) {
        this.scheme = scheme;
        this.params = params;
    }

    public static AuthMsg fromStr(String s) {
        s = s.trim();
        int sp = s.indexOf(' ');
        Map<String, String> params = new HashMap<>();
        if (sp > 0)
            for (String tok : s.substring(sp + 1).split(",")) {
                int eq = tok.indexOf('=');
                if (eq > 0)
                    params.put(tok.substring(0, eq).trim().toLowerCase(), tok.substring(eq + 1).trim());
            }
        return new AuthMsg((sp > 0 ? s.substring(0, sp) : s).toLowerCase(), params);
    }

    public String getScheme() {
        return scheme;
    }

    /** The parameter; null when missing, or IllegalArgumentException when checked. */
    public String param(String name, boolean checked) {
        String v = params.get(name.toLowerCase());
        if (v == null && checked)
            throw new IllegalArgumentException("Missing auth parameter: " + name);
        return v;
    }

    public static String encode(String scheme, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(scheme);
        String sep = " ";
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
            sep = ", ";
        }
        return sb.toString();
    }
}
