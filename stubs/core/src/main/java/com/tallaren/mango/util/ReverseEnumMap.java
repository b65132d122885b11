package com.tallaren.mango.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in core: the constants of a ReverseEnum by their values. */
public class ReverseEnumMap<V, E extends Enum<E> & ReverseEnum<V>> {
    private final Map<V, E> map = new HashMap<>();

    public ReverseEnumMap(Class<E> type) {
        for (E e : type.getEnumConstants())
            map.put(e.value(), e);
    }

    /** The constant of this value, or null. */
    public E get(V value) {
        return map.get(value);
    }
}
