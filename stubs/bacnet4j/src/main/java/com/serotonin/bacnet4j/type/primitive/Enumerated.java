package com.serotonin.bacnet4j.type.primitive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

// Stand-in for the BACnet library's Enumerated (called members only). Subclasses declare their named values as
// public static final constants; the name lookups of forId/forName/nameForId are found from those fields.
public class Enumerated extends Primitive {
    private static final Map<Class<?>, Map<Integer, Enumerated>> CONSTANTS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<Integer, String>> NAMES = new ConcurrentHashMap<>();

    private final int value;

    public Enumerated(int value) {
        this.value = value;
    }

    public Enumerated(BigInteger value) {
        this(value.intValue());
    }

    public int intValue() {
        return value;
    }

    public BigInteger bigIntegerValue() {
        return BigInteger.valueOf(value);
    }

    public boolean isOneOf(Enumerated... values) {
        for (Enumerated e : values)
            if (equals(e))
                return true;
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Enumerated) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        String name = names(getClass()).get(value);
        return name == null ? Integer.toString(value) : name;
    }

    // The named constant with this id, or a new unnamed value (e.g. a proprietary one).
    @SuppressWarnings("unchecked")
    protected static <T extends Enumerated> T lookupId(Class<T> type, int id, IntFunction<T> factory) {
        names(type);
        T t = (T) CONSTANTS.get(type).get(id);
        return t == null ? factory.apply(id) : t;
    }

    protected static String lookupName(Class<? extends Enumerated> type, int id) {
        return names(type).get(id);
    }

    // The named constant, or null for an unknown name.
    @SuppressWarnings("unchecked")
    protected static <T extends Enumerated> T lookupName(Class<T> type, String name) {
        for (Map.Entry<Integer, String> e : names(type).entrySet())
            if (e.getValue().equals(name))
                return (T) CONSTANTS.get(type).get(e.getKey());
        return null;
    }

    private static Map<Integer, String> names(Class<?> type) {
        return NAMES.computeIfAbsent(type, c -> {
            Map<Integer, String> names = new HashMap<>();
            Map<Integer, Enumerated> constants = new HashMap<>();
            for (Field f : c.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    try {
                        Enumerated e = (Enumerated) f.get(null);
                        names.put(e.value, f.getName());
                        constants.put(e.value, e);
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
            CONSTANTS.put(c, constants);
            return names;
        });
    }
}
