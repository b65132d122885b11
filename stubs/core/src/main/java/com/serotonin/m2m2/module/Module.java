package com.serotonin.m2m2.module;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.util.license.ModuleLicense;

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
    public ModuleLicense license() {
        return null;
    }

    public void addDefinition(ModuleElementDefinition def) {
        def.setModule(this);
        definitions.add(def);
    }

    public List<ModuleElementDefinition> getDefinitions() {
        return definitions;
    }

    /** The module's data folder in the home folder (made where missing). */
    public Path moduleDataPath() {
        Path path = Paths.get(Common.MA_HOME, "data", "modules", name).toAbsolutePath();
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The module's folder, relative to the home folder (with a leading separator). */
    public String getDirectoryPath() {
        return "/web/modules/" + name;
    }

    public Path modulePath() {
        return Paths.get(Common.MA_HOME, getDirectoryPath());
    }

    @Override
    public String toString() {
        return name + " " + version + " (" + definitions.size() + " definitions)";
    }
}
