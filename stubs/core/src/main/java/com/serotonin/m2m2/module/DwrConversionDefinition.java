package com.serotonin.m2m2.module;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

/**
 * Stand-in core: the classes a module lets DWR convert, with the properties left out of each. The DWR
 * stand-in writes its answers with jacksonModule(): beans of these classes without the excluded properties.
 */
abstract public class DwrConversionDefinition extends ModuleElementDefinition {
    private static final Map<Class<?>, List<String>> EXCLUSIONS = new ConcurrentHashMap<>();

    abstract public void addConversions();

    protected void addConversion(Class<?> clazz) {
        addConversionWithExclusions(clazz);
    }

    /** The converter name (bean, enum) has no meaning to the DWR stand-in. */
    protected void addConversion(Class<?> clazz, String converter) {
        addConversionWithExclusions(clazz);
    }

    protected void addConversionWithExclusions(Class<?> clazz, String... excludes) {
        EXCLUSIONS.put(clazz, Arrays.asList(excludes));
    }

    /** Adds the conversions of every module and answers the Jackson module that leaves out their exclusions. */
    public static Module jacksonModule() {
        for (DwrConversionDefinition def : ModuleRegistry.getDefinitions(DwrConversionDefinition.class))
            def.addConversions();
        return new SimpleModule().setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription desc,
                    List<BeanPropertyWriter> properties) {
                List<String> excluded = EXCLUSIONS.get(desc.getBeanClass());
                if (excluded != null)
                    properties.removeIf(p -> excluded.contains(p.getName()));
                return properties;
            }
        });
    }
}
