package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.npdu.NetworkUtils;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

// Stand-in for the BACnet library's Address (called members only): network number and MAC address of a device.
public class Address extends Encodable {
    private final UnsignedInteger networkNumber;
    private final OctetString macAddress;

    public Address(int networkNumber, OctetString macAddress) {
        this.networkNumber = new UnsignedInteger(networkNumber);
        this.macAddress = macAddress;
    }

    public Address(int networkNumber, byte[] macAddress) {
        this(networkNumber, new OctetString(macAddress));
    }

    public UnsignedInteger getNetworkNumber() {
        return networkNumber;
    }

    public OctetString getMacAddress() {
        return macAddress;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { networkNumber, macAddress };
    }

    @Override
    public String toString() {
        return "Address(" + networkNumber + ", " + NetworkUtils.toString(macAddress) + ")";
    }
}
