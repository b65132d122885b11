/*
 * Registers the BACnet bean classes and the local device config class for DWR conversion, with the
 * config's nested Type enum registered under the enum converter.
 */
package com.serotonin.ma.bacnet;

import com.serotonin.m2m2.module.DwrConversionDefinition;
import com.serotonin.ma.bacnet.device.LocalDeviceConfig;

public class BACnetDwrConversions extends DwrConversionDefinition {
    @Override
    public void addConversions() {
        addConversion(BACnetDeviceBean.class);
        addConversion(BACnetObjectBean.class);
        addConversion(LocalDeviceConfig.class);
        addConversion(LocalDeviceConfig.Type.class, "enum");
    }
}
