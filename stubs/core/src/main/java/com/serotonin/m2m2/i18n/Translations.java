package com.serotonin.m2m2.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/** Stand-in core: the texts of every i18n.properties on the class path (the core's and each module's). */
public class Translations {
    private static Translations instance;
    private final Properties texts = new Properties();

    public static synchronized Translations getTranslations() {
        if (instance == null) {
            instance = new Translations();
            try {
                Enumeration<URL> urls = Translations.class.getClassLoader().getResources("i18n.properties");
                while (urls.hasMoreElements())
                    try (InputStream in = urls.nextElement().openStream()) {
                        instance.texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    /** There is one language (English): every locale gets the same texts. */
    public static Translations getTranslations(Locale locale) {
        return getTranslations();
    }

    public String translate(String key) {
        return texts.getProperty(key, key);
    }
}
