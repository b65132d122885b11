/*
 * Registers LocalDeviceDwr as this module's remote-call class.
 */
package com.serotonin.ma.bacnet.device;

import com.serotonin.m2m2.module.DwrDefinition;
import com.serotonin.m2m2.web.dwr.ModuleDwr;

public class LocalDeviceDwrDef extends DwrDefinition {
    public Class<? extends ModuleDwr> getDwrClass() {
        return LocalDeviceDwr.class;
    }
}
