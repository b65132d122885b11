package com.serotonin.bacnet4j.npdu.mstp;

import com.serotonin.bacnet4j.npdu.NetworkIdentifier;

// Stand-in for the BACnet library's MstpNetworkIdentifier (called members only): the comm port.
public class MstpNetworkIdentifier extends NetworkIdentifier {
    public MstpNetworkIdentifier(String commPortId) {
        super(commPortId);
    }
}
