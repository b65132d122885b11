package com.serotonin.bacnet4j.service;

import com.serotonin.bacnet4j.npdu.NPCI.NetworkPriority;

// Stand-in for the BACnet library's Service (called members only): a BACnet application service, identified by
// its service choice.
public abstract class Service {
    public abstract byte getChoiceId();

    public NetworkPriority getNetworkPriority() {
        return NetworkPriority.normal;
    }
}
