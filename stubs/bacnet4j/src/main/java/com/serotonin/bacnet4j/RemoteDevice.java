/*
 * Holds a remote device's instance number and address, fixed at construction, plus name, vendor
 * and model, which are null until set, and the supported services, a new ServicesSupported until
 * replaced.
 */
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

// Stand-in for the BACnet library's RemoteDevice (called members only): another device as a local device knows
// it, from its I-Am; name, vendor, model and services are filled in by DiscoveryUtils.getExtendedDeviceInformation.
public class RemoteDevice {
    private final int instanceNumber;
    private final Address address;
    private volatile String name;
    private volatile String vendorName;
    private volatile String modelName;
    private volatile ServicesSupported servicesSupported = new ServicesSupported();

    public RemoteDevice(int instanceNumber, Address address) {
        this.instanceNumber = instanceNumber;
        this.address = address;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public Address getAddress() {
        return address;
    }

    public ObjectIdentifier getObjectIdentifier() {
        return new ObjectIdentifier(ObjectType.device, instanceNumber);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public ServicesSupported getServicesSupported() {
        return servicesSupported;
    }

    public void setServicesSupported(ServicesSupported servicesSupported) {
        this.servicesSupported = servicesSupported;
    }

    @Override
    public String toString() {
        return "RemoteDevice(" + instanceNumber + ", " + address + (name == null ? "" : ", " + name) + ")";
    }
}
