package com.serotonin.bacnet4j.npdu;

// Stand-in for the BACnet library's NPCI (called members only): network layer control information.
public class NPCI {
    public enum NetworkPriority {
        normal, urgent, criticalEquipment, lifeSafety
    }
}
