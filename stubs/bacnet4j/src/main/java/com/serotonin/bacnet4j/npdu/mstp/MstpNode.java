package com.serotonin.bacnet4j.npdu.mstp;

// Stand-in for the BACnet library's MstpNode (called members only): a station on an MS/TP line.
public abstract class MstpNode {
    private final String commPortId;
    private final byte thisStation;

    protected MstpNode(String commPortId, byte thisStation) {
        this.commPortId = commPortId;
        this.thisStation = thisStation;
    }

    public String getCommPortId() {
        return commPortId;
    }

    public byte getThisStation() {
        return thisStation;
    }

    public abstract void initialize() throws Exception;

    public abstract void terminate();
}
