package com.serotonin.json.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Stand-in core: a generic type given at run time, such as a List of some class. */
public class TypeDefinition implements ParameterizedType {
    private final Class<?> rawType;
    private final Type[] arguments;

    public TypeDefinition(Class<?> rawType, Type... arguments) {
        this.rawType = rawType;
        this.arguments = arguments;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return arguments;
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
