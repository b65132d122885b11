package org.projecthaystack.util;

import java.nio.charset.StandardCharsets;

/** Stand-in for the Haystack toolkit's Base64 (called members only): the URL-safe alphabet, padding optional. */
public class Base64 {
    public static final Base64 URI = new Base64();

    public String decodeUTF8(String s) {
        return new String(java.util.Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
