/*
 * Spring application event tagged as the PROXY component. CloudConnectProxy publishes it with
 * RELOAD after reloadSettings has applied the settings and cleared the token cache.
 */
package com.tallaren.mango.cloudConnect.proxy;

import com.tallaren.mango.cloudConnect.CloudConnectEvent;

public class CloudConnectProxyEvent extends CloudConnectEvent {

    private static final long serialVersionUID = 1L;

    public static enum ProxyEventType {
        RELOAD
    }

    private final ProxyEventType eventType;

    public CloudConnectProxyEvent(CloudConnectProxy source, ProxyEventType eventType){
        super(source, CloudConnectComponent.PROXY);
        this.eventType = eventType;
    }

    public ProxyEventType getEventType() {
        return eventType;
    }
}
