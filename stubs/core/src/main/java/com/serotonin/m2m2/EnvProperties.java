package com.serotonin.m2m2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Stand-in core: the core's settings, read from env.properties in the home folder. */
public class EnvProperties {
    private final Properties props = new Properties();

    public EnvProperties(File file) {
        if (file.exists())
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
    }

    public String getString(String key, String defaultValue) {
        String s = props.getProperty(key);
        return s == null || s.trim().isEmpty() ? defaultValue : s.trim();
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public int getInt(String key, int defaultValue) {
        String s = getString(key);
        return s == null ? defaultValue : Integer.parseInt(s);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String s = getString(key);
        return s == null ? defaultValue : Boolean.parseBoolean(s);
    }
}
