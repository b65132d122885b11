package com.serotonin.bacnet4j.npdu;

import com.serotonin.bacnet4j.type.constructed.Address;

// Stand-in for the BACnet library's Network (called members only). Here a network is in-process: local devices
// whose networks reach each other (IP: same port and broadcast address; MS/TP: same comm port, or ports that hear
// each other on one line, see MasterNode) exchange requests, each at its own local address.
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

    public boolean reaches(Network other) {
        return getBroadcastDomain().equals(other.getBroadcastDomain());
    }

    public abstract Address getLocalAddress();

    public abstract void initialize() throws Exception;

    public abstract void terminate();
}
