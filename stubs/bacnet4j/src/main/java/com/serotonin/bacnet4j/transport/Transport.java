package com.serotonin.bacnet4j.transport;

import com.serotonin.bacnet4j.npdu.Network;

// Stand-in for the BACnet library's Transport (called members only): the application layer settings of a local
// device over its network.
public interface Transport {
    Network getNetwork();

    int getTimeout();

    void setTimeout(int timeout);

    void setSegTimeout(int segTimeout);

    void setSegWindow(int segWindow);

    void setRetries(int retries);
}
