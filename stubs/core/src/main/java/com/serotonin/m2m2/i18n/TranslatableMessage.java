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
