package com.serotonin.bacnet4j.npdu.ip;

import com.serotonin.bacnet4j.npdu.NetworkIdentifier;

// Stand-in for the BACnet library's IpNetworkIdentifier (called members only): port and local bind address.
public class IpNetworkIdentifier extends NetworkIdentifier {
    public IpNetworkIdentifier(int port, String localBindAddress) {
        super(localBindAddress + ":" + port);
    }
}
