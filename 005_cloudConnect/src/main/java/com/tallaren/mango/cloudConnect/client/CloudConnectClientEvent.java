/*
 * Event published by CloudConnectClient and tagged with the CLIENT component. It carries its kind
 * (RELOAD from reloadSettings(), START_STATE from start() and stop(), CONNECTION_STATUS from
 * connect()) and a connection status snapshot. The source's start state is read when the event is
 * built, so the event keeps the state as it was at publish time.
 */
package com.tallaren.mango.cloudConnect.client;

import com.tallaren.mango.cloudConnect.CloudConnectEvent;
import com.tallaren.mango.cloudConnect.StartState;

public class CloudConnectClientEvent extends CloudConnectEvent {
    private static final long serialVersionUID = 1L;

    public static enum ClientEventType {
        RELOAD,
        START_STATE,
        CONNECTION_STATUS
    }

    private final ClientEventType eventType;
    private final StartState startState;
    private final ClientConnectionStatus connectionStatus;

    public CloudConnectClientEvent(CloudConnectClient source, ClientEventType eventType, ClientConnectionStatus connectionStatus) {
        super(source, CloudConnectComponent.CLIENT);
        this.eventType = eventType;
        this.startState = source.getStartState();
        this.connectionStatus = connectionStatus;
    }

    public ClientEventType getEventType() {
        return eventType;
    }

    public StartState getStartState() {
        return startState;
    }

    public ClientConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }
}
