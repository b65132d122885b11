package com.serotonin.bacnet4j.transport;

import com.serotonin.bacnet4j.npdu.Network;

// Stand-in for the BACnet library's DefaultTransport (called members only). In-process messages are never
// segmented or lost, so only the timeout (ms) is used: it bounds the wait for a remote device's I-Am.
public class DefaultTransport implements Transport {
    private final Network network;
    private int timeout = 6000;
    private int segTimeout = 5000;
    private int segWindow = 5;
    private int retries = 2;

    public DefaultTransport(Network network) {
        this.network = network;
    }

    @Override
    public Network getNetwork() {
        return network;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void setSegTimeout(int segTimeout) {
        this.segTimeout = segTimeout;
    }

    @Override
    public void setSegWindow(int segWindow) {
        this.segWindow = segWindow;
    }

    @Override
    public void setRetries(int retries) {
        this.retries = retries;
    }

    @Override
    public String toString() {
        return "DefaultTransport(" + network.getNetworkIdentifier() + ", timeout " + timeout + ", segTimeout "
                + segTimeout + ", segWindow " + segWindow + ", retries " + retries + ")";
    }
}
