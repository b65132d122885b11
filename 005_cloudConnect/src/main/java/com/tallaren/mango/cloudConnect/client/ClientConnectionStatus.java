/*
 * Immutable snapshot of a client's connection state (retry count, whether the session is open and
 * authenticated, and the last connection error as a message string), built by
 * CloudConnectClient.connectionStatus() and carried in the client's events.
 */
package com.tallaren.mango.cloudConnect.client;

public class ClientConnectionStatus {

    private final int retryCount;
    private final boolean open;
    private final boolean authenticated;
    private final String connectionError;

    public ClientConnectionStatus(int retryCount, boolean open, boolean authenticated, String connectionError) {
        this.retryCount = retryCount;
        this.open = open;
        this.authenticated = authenticated;
        this.connectionError = connectionError;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getConnectionError() {
        return connectionError;
    }

}
