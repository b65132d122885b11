package com.serotonin.m2m2.module;

import java.util.ArrayList;
import java.util.List;

import com.serotonin.m2m2.Common;

/** Stand-in core: one loaded module, made from its module.properties. */
public class Module {
    private final String name;
    private final String version;
    private final List<ModuleElementDefinition> definitions = new ArrayList<>();

    public Module(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** There is no licence: every module runs unlicensed. */
    public Object license() {
        return null;
    }

    public void addDefinition(ModuleElementDefinition def) {
        def.setModule(this);
        definitions.add(def);
    }

    public List<ModuleElementDefinition> getDefinitions() {
        return definitions;
    }

    public String getDirectoryPath() {
        return "web/modules/" + name;
    }

    @Override
    public String toString() {
        return name + " " + version + " (" + definitions.size() + " definitions)";
    }
}
