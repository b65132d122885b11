package com.serotonin.ma.bacnet.device;

import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.module.SystemSettingsDefinition;

import java.util.Map;

/**
 * Contributes only the settings page section. There are no default values and no code conversions
 * (all null), and validation accepts anything.
 */
public class DeviceSettingsDef extends SystemSettingsDefinition {
    public String getDescriptionKey() {
        return "mod.bacnet.settings.header";
    }

    public String getSectionJspPath() {
        return "web/devices.jspf";
    }

    public Map<String, Object> getDefaultValues() {
        return null;
    }

    public void validateSettings(Map<java.lang.String, java.lang.Object> settings, ProcessResult response) {
    }

    //
    // Code Conversions
    //
    public Integer convertToValueFromCode(java.lang.String key, java.lang.String code) {
        return null;
    }

    public java.lang.String convertToCodeFromValue(java.lang.String key, java.lang.Integer value) {
        return null;
    }

}
