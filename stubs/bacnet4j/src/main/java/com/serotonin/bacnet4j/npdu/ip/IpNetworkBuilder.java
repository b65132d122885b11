/*
 * Builds an IpNetwork; the subnet prefix is only checked, unlike the library, where it sets the
 * subnet mask.
 */
package com.serotonin.bacnet4j.npdu.ip;

// Stand-in for the BACnet library's IpNetworkBuilder (called members only).
public class IpNetworkBuilder {
    private String localBindAddress = "0.0.0.0";
    private String broadcastAddress = "255.255.255.255";
    private int subnetPrefix = 24;
    private int port = 0xBAC0;
    private int localNetworkNumber;

    public IpNetworkBuilder withLocalBindAddress(String localBindAddress) {
        this.localBindAddress = localBindAddress;
        return this;
    }

    public IpNetworkBuilder withBroadcast(String broadcastAddress, int subnetPrefix) {
        this.broadcastAddress = broadcastAddress;
        this.subnetPrefix = subnetPrefix;
        return this;
    }

    public IpNetworkBuilder withPort(int port) {
        this.port = port;
        return this;
    }

    public IpNetworkBuilder withLocalNetworkNumber(int localNetworkNumber) {
        this.localNetworkNumber = localNetworkNumber;
        return this;
    }

    public IpNetwork build() {
        if (subnetPrefix < 0 || subnetPrefix > 32)
            throw new IllegalArgumentException("Invalid subnet prefix: " + subnetPrefix);
        return new IpNetwork(port, localBindAddress, broadcastAddress, localNetworkNumber);
    }
}
