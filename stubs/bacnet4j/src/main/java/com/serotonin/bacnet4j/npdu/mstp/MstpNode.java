package com.serotonin.bacnet4j.npdu.mstp;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Stand-in for the BACnet library's MstpNode (called members only): a station on an MS/TP line. Stations on the
// same comm port share the wire; so do stations that heard each other's key on their ports (see MasterNode).
public abstract class MstpNode {
    private final String commPortId;
    private final byte thisStation;
    private final String key = UUID.randomUUID().toString();
    private final Set<String> heard = ConcurrentHashMap.newKeySet();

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

    protected String getKey() {
        return key;
    }

    // Records a key read from the wire; true when it is another node's, heard for the first time.
    protected boolean hear(String other) {
        boolean first = !other.equals(key) && heard.add(other);
        if (first)
            synchronized (heard) {
                heard.notifyAll();
            }
        return first;
    }

    // Waits up to timeout ms until another node has been heard.
    protected void awaitPeer(long timeout) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (heard) {
            for (long wait = timeout; heard.isEmpty() && wait > 0; wait = deadline - System.currentTimeMillis())
                heard.wait(wait);
        }
    }

    boolean sharesWire(MstpNode other) {
        return Objects.equals(commPortId, other.commPortId) || heard.contains(other.key) || other.heard.contains(key);
    }

    public abstract void initialize() throws Exception;

    public abstract void terminate();
}
