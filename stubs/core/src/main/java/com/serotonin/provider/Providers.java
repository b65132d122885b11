package com.serotonin.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in core: services registered by type. */
public class Providers {
    private static final Map<Class<?>, Object> PROVIDERS = new ConcurrentHashMap<>();

    public static <T> void add(Class<T> type, T provider) {
        PROVIDERS.put(type, provider);
    }

    public static <T> T get(Class<T> type) {
        T provider = type.cast(PROVIDERS.get(type));
        if (provider == null)
            throw new IllegalStateException("No provider of " + type.getName());
        return provider;
    }
}
