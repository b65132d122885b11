package com.serotonin.bacnet4j.npdu;

// Stand-in for the BACnet library's NetworkIdentifier (called members only): what makes a local network
// endpoint unique in this program; equal identifiers mean the same endpoint.
public abstract class NetworkIdentifier {
    private final String id;

    protected NetworkIdentifier(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NetworkIdentifier) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
