package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;

// Stand-in for the BACnet library's DiscoveryUtils (called members only).
public class DiscoveryUtils {
    // Reads the name, vendor, model and supported services of the remote device into it.
    public static void getExtendedDeviceInformation(LocalDevice localDevice, RemoteDevice d) throws BACnetException {
        d.setName(text(localDevice, d, PropertyIdentifier.objectName));
        d.setVendorName(text(localDevice, d, PropertyIdentifier.vendorName));
        d.setModelName(text(localDevice, d, PropertyIdentifier.modelName));
        Encodable services = RequestUtils.sendReadPropertyAllowNull(localDevice, d, d.getObjectIdentifier(),
                PropertyIdentifier.protocolServicesSupported);
        if (services instanceof ServicesSupported)
            d.setServicesSupported((ServicesSupported) services);
    }

    private static String text(LocalDevice localDevice, RemoteDevice d, PropertyIdentifier pid)
            throws BACnetException {
        Encodable e = RequestUtils.sendReadPropertyAllowNull(localDevice, d, d.getObjectIdentifier(), pid);
        return e == null ? null : e.toString();
    }
}
