package com.serotonin.m2m2.module;

import java.util.Map;

import com.serotonin.m2m2.i18n.ProcessResult;

/**
 * Stand-in core: a module's system settings. The system settings DAO falls back to getDefaultValues() and checks
 * saved values through validateSettings().
 */
abstract public class SystemSettingsDefinition extends ModuleElementDefinition {
    abstract public String getDescriptionKey();

    /** The settings page section of the core's user interface (not rebuilt). */
    abstract public String getSectionJspPath();

    abstract public Map<String, Object> getDefaultValues();

    /** The stored value of an export code, or null where the key has no codes. */
    abstract public Integer convertToValueFromCode(String key, String code);

    abstract public String convertToCodeFromValue(String key, Integer value);

    abstract public void validateSettings(Map<String, Object> settings, ProcessResult response);
}
