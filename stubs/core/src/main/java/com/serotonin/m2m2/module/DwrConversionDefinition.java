package com.serotonin.m2m2.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in core: the classes a module lets DWR convert, with the properties left out of each. The DWR
 * stand-in writes beans of these classes without the excluded properties.
 */
abstract public class DwrConversionDefinition extends ModuleElementDefinition {
    private static final Map<Class<?>, List<String>> EXCLUSIONS = new LinkedHashMap<>();

    abstract public void addConversions();

    protected void addConversion(Class<?> clazz) {
        addConversionWithExclusions(clazz);
    }

    /** The converter name (bean, enum) has no meaning to the DWR stand-in. */
    protected void addConversion(Class<?> clazz, String converter) {
        addConversionWithExclusions(clazz);
    }

    protected void addConversionWithExclusions(Class<?> clazz, String... excludes) {
        synchronized (EXCLUSIONS) {
            EXCLUSIONS.put(clazz, new ArrayList<>(Arrays.asList(excludes)));
        }
    }

    /** The properties of the class that DWR leaves out. */
    public static List<String> getExclusions(Class<?> clazz) {
        synchronized (EXCLUSIONS) {
            return EXCLUSIONS.getOrDefault(clazz, Collections.emptyList());
        }
    }
}
