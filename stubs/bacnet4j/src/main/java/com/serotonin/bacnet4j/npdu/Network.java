package com.serotonin.bacnet4j.npdu;

import com.serotonin.bacnet4j.type.constructed.Address;

// Stand-in for the BACnet library's Network (called members only). Here a network is in-process: local devices
// whose networks share a broadcast domain (IP: port and broadcast address; MS/TP: comm port) reach each other,
// each at its own local address.
public abstract class Network {
    private final int localNetworkNumber;

    protected Network(int localNetworkNumber) {
        this.localNetworkNumber = localNetworkNumber;
    }

    public int getLocalNetworkNumber() {
        return localNetworkNumber;
    }

    public abstract NetworkIdentifier getNetworkIdentifier();

    public abstract String getBroadcastDomain();

    public abstract Address getLocalAddress();

    public abstract void initialize() throws Exception;

    public abstract void terminate();
}
