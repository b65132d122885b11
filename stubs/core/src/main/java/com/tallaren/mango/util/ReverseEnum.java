package com.tallaren.mango.util;

/** Stand-in core: an enum constant with a value it can be looked up by (ReverseEnumMap). */
public interface ReverseEnum<V> {
    V value();
}
