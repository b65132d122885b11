package com.tallaren.mango.rest.v2.websocket;

/** Stand-in core: a message sent to websocket clients, an action with its payload. */
public class WebSocketNotification<T> {
    private final String action;
    private final T payload;

    public WebSocketNotification(String action, T payload) {
        this.action = action;
        this.payload = payload;
    }

    public String getAction() {
        return action;
    }

    public T getPayload() {
        return payload;
    }
}
