/*
 * translate looks up the key, translates nested message arguments first and formats with
 * MessageFormat after doubling apostrophes; serialize and deserialize split on '|' with backslash
 * escapes, so deserialized arguments come back as strings.
 */
package com.serotonin.m2m2.i18n;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;

/** Stand-in core: a translation key with its arguments. */
public class TranslatableMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final Object[] args;

    public TranslatableMessage(String key, Object... args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    public String translate(Translations translations) {
        String pattern = translations.translate(key);
        if (args.length == 0)
            return pattern;
        Object[] a = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            a[i] = args[i] instanceof TranslatableMessage ? ((TranslatableMessage) args[i]).translate(translations) : args[i];
        return new MessageFormat(pattern.replace("'", "''")).format(a);
    }

    /** The stored form: the key and the arguments (nested messages translated), separated by '|'. */
    public String serialize() {
        StringBuilder sb = new StringBuilder(escape(key));
        for (Object a : args)
            sb.append('|').append(escape(a instanceof TranslatableMessage
                    ? ((TranslatableMessage) a).translate(Translations.getTranslations()) : String.valueOf(a)));
        return sb.toString();
    }

    public static TranslatableMessage deserialize(String s) {
        if (s == null)
            return null;
        java.util.List<String> parts = new java.util.ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length())
                part.append(s.charAt(++i));
            else if (c == '|') {
                parts.add(part.toString());
                part.setLength(0);
            } else
                part.append(c);
        }
        parts.add(part.toString());
        return new TranslatableMessage(parts.get(0), parts.subList(1, parts.size()).toArray());
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("|", "\\|");
    }

    @Override
    public String toString() {
        return key + (args.length == 0 ? "" : Arrays.toString(args));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableMessage && key.equals(((TranslatableMessage) o).key)
                && Arrays.equals(args, ((TranslatableMessage) o).args);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
