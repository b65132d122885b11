package com.tallaren.mango.cloudConnect;

import org.springframework.context.ApplicationEvent;

/**
 * Base for Spring application events raised by Cloud Connect. The component says whether the
 * server, client or proxy raised it.
 */
public abstract class CloudConnectEvent extends ApplicationEvent {
    public enum CloudConnectComponent {
        SERVER,
        CLIENT,
        PROXY
    }

    private static final long serialVersionUID = 1L;

    private final CloudConnectComponent component;

    /**
     * Create a new ApplicationEvent.
     *
     * @param source the object on which the event initially occurred or with
     * which the event is associated (never {@code null})
     */
    public CloudConnectEvent(Object source, CloudConnectComponent component) {
        super(source);
        this.component = component;
    }

    public CloudConnectComponent getComponent() {
        return component;
    }

}
