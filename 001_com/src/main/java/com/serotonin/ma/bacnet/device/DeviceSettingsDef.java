/*
 * Registers a system settings section for BACnet local devices that supplies only a heading key
 * and the JSP fragment to render; defaults, settings validation and both code conversions return
 * null or do nothing.
 */
package com.serotonin.ma.bacnet.device;

import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.module.SystemSettingsDefinition;

import java.util.Map;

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

    public void validateSettings(Map<String, Object> settings, ProcessResult response) {
    }

    //
    // Code Conversions
    //
    public Integer convertToValueFromCode(String key, String code) {
        return null;
    }

    public String convertToCodeFromValue(String key, Integer value) {
        return null;
    }

}
