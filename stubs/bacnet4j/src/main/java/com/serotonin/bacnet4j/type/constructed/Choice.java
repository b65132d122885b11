package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

// Stand-in for the BACnet library's Choice (called members only): one of several context-tagged alternatives.
public class Choice extends Encodable {
    private final int contextId;
    private final Encodable datum;

    public Choice(int contextId, Encodable datum) {
        this.contextId = contextId;
        this.datum = datum;
    }

    public int getContextId() {
        return contextId;
    }

    public Encodable getDatum() {
        return datum;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { contextId, datum };
    }
}
