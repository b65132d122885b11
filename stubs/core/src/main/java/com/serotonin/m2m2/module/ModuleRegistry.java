/*
 * Modules are keyed by name in insertion order, so a repeated name replaces the earlier module;
 * lookups scan modules in that order and give the first match or null, and the core module is
 * outside the map, so getDefinitions never sees it.
 */
package com.serotonin.m2m2.module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.serotonin.m2m2.module.license.LicenseEnforcement;

/** Stand-in core: the loaded modules and their definitions. */
public class ModuleRegistry {
    private static final Map<String, Module> MODULES = new LinkedHashMap<>();
    private static final List<LicenseEnforcement> LICENSE_ENFORCEMENTS = new ArrayList<>();
    private static final Module CORE = new Module("core", "1.0.0");

    /** The core itself, as a module. */
    public static Module getCoreModule() {
        return CORE;
    }

    public static synchronized void addModule(Module module) {
        MODULES.put(module.getName(), module);
    }

    public static synchronized Module getModule(String name) {
        return MODULES.get(name);
    }

    public static synchronized List<Module> getModules() {
        return new ArrayList<>(MODULES.values());
    }

    public static synchronized <T extends ModuleElementDefinition> List<T> getDefinitions(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Module m : MODULES.values())
            for (ModuleElementDefinition def : m.getDefinitions())
                if (type.isInstance(def))
                    result.add(type.cast(def));
        return result;
    }

    public static synchronized void addLicenseEnforcement(LicenseEnforcement enforcement) {
        LICENSE_ENFORCEMENTS.add(enforcement);
    }

    public static synchronized <T extends LicenseEnforcement> List<T> getLicenseEnforcements(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (LicenseEnforcement e : LICENSE_ENFORCEMENTS)
            if (type.isInstance(e))
                result.add(type.cast(e));
        return result;
    }

    public static FileStoreDefinition getFileStoreDefinition(String storeName) {
        for (FileStoreDefinition def : getDefinitions(FileStoreDefinition.class))
            if (def.getStoreName().equals(storeName))
                return def;
        return null;
    }

    public static DataSourceDefinition getDataSourceDefinition(String type) {
        for (DataSourceDefinition def : getDefinitions(DataSourceDefinition.class))
            if (def.getDataSourceTypeName().equals(type))
                return def;
        return null;
    }

    public static PublisherDefinition getPublisherDefinition(String type) {
        for (PublisherDefinition def : getDefinitions(PublisherDefinition.class))
            if (def.getPublisherTypeName().equals(type))
                return def;
        return null;
    }

    public static synchronized void clear() {
        MODULES.clear();
        LICENSE_ENFORCEMENTS.clear();
    }
}
