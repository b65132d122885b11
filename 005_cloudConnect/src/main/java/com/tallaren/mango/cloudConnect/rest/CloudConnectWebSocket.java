/*
 * Pushes cloud-connect client, server and proxy events to admin users over a WebSocket. Spring
 * delivers each event to one of the three listener methods by parameter type; the listener wraps
 * it in a matching model class, which Jackson serializes through its getters. Both eventNotify
 * overloads walk the inherited sessions collection and send a notification named after the event's
 * component. Client and proxy events share one model across all sessions, while server events
 * build a model per session from that session's own connection URI and the proxy domain.
 */
package com.tallaren.mango.cloudConnect.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.tallaren.mango.cloudConnect.CloudConnectEvent;
import com.tallaren.mango.cloudConnect.CloudConnectManager;
import com.tallaren.mango.cloudConnect.CloudConnectRuntimeManager;
import com.tallaren.mango.cloudConnect.StartState;
import com.tallaren.mango.cloudConnect.client.ClientConnectionStatus;
import com.tallaren.mango.cloudConnect.client.CloudConnectClientEvent;
import com.tallaren.mango.cloudConnect.proxy.CloudConnectProxyEvent;
import com.tallaren.mango.cloudConnect.server.ClientInfo;
import com.tallaren.mango.cloudConnect.server.CloudConnectServerEvent;
import com.tallaren.mango.rest.v2.websocket.WebSocketNotification;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.spring.WebSocketMapping;
import com.serotonin.m2m2.web.mvc.websocket.MangoWebSocketHandler;
import com.serotonin.m2m2.web.mvc.websocket.MultiSessionWebSocketHandler;

import java.net.URI;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.util.UriComponentsBuilder;

@Component
@WebSocketMapping("/v2/websocket/cloud-connect")
public class CloudConnectWebSocket extends MultiSessionWebSocketHandler {

    /**
     * Named after the runtime class, so warnings show the concrete handler type.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final CloudConnectManager manager;

    public CloudConnectWebSocket() {
        // Set once at construction; null when the runtime manager holds no manager.
        this.manager = CloudConnectRuntimeManager.manager().orElse(null);
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        User user = getUser(session);
        // Only sessions whose user has admin permission reach the superclass handling; any other
        // session is closed at once with the not-authorized status.
        if (user != null && user.hasAdminPermission()) {
            super.afterConnectionEstablished(session);
        } else {
            session.close(MangoWebSocketHandler.NOT_AUTHORIZED);
        }
    }

    /*
     * For simpler events that are always exactly the same for every session
     */
    private void eventNotify(CloudConnectEvent event, Object model) {
        // Built once and reused for every session, because the model does not vary by session.
        WebSocketNotification<Object> notification = new WebSocketNotification<>(event.getComponent().name(), model);
        for (WebSocketSession session : sessions) {
            User user = getUser(session);
            // The admin check is repeated for each send, not only at connect, so a session whose
            // user lacks admin permission at send time gets nothing.
            if (user != null && user.hasAdminPermission()) {
                try {
                    sendRawMessage(session, notification);
                }catch(Exception e) {
                    if(log.isWarnEnabled()) {
                        log.warn("Failed to notify session {} of CloudConnectEvent {}", session, event, e);
                    }
                }
            }
        }
    }

    /*
     * For more complex server events, we pass a function so that they can provide different model objects per session
     * based on the URL the user connected with etc.
     */
    private void eventNotify(CloudConnectEvent event, Function<WebSocketSession, Object> createModel) {
        for (WebSocketSession session : sessions) {
            User user = getUser(session);
            if (user != null && user.hasAdminPermission()) {
                // The model is built once per eligible session, so createModel may run many times
                // for one event.
                Object model = createModel.apply(session);
                WebSocketNotification<Object> notification = new WebSocketNotification<>(event.getComponent().name(), model);
                try {
                    sendRawMessage(session, notification);
                }catch(Exception e) {
                    if(log.isWarnEnabled()) {
                        log.warn("Failed to notify session {} of CloudConnectEvent {}", session, event, e);
                    }
                }
            }
        }
    }

    @EventListener
    private void handleClientEvent(CloudConnectClientEvent event) {
        ClientEventModel eventModel = new ClientEventModel(event);
        eventNotify(event, eventModel);
    }

    @EventListener
    private void handleServerEvent(CloudConnectServerEvent event) {
        // Empty when the manager has no proxy; computed once per event, outside the per-session
        // function.
        Optional<String> proxyDomain = manager.getProxy()
                .flatMap(proxy -> Optional.of(proxy.getSettings().proxyDomain()));

        eventNotify(event, session -> {
            URI uri = session.getUri();
            String scheme = uri.getScheme();
            if("ws".equals(scheme)) {
                scheme = "http";
            }else if("wss".equals(scheme)) {
                scheme = "https";
            }
            UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUri(uri);
            uriBuilder.scheme(scheme);
            // The same builder is passed to every ClientInfoModel made from this session's model.
            return new ServerEventModel(event, proxyDomain, uriBuilder);
        });
    }

    /**
     * Spring picks it by parameter type, so it receives proxy events.
     */
    @EventListener
    private void handleProxyEvent(CloudConnectProxyEvent event) {
        ProxyEventModel eventModel = new ProxyEventModel(event);
        eventNotify(event, eventModel);
    }

    /**
     * Exposes the client event through getters for JSON output.
     */
    public static class ClientEventModel {
        private final CloudConnectClientEvent event;

        public ClientEventModel(CloudConnectClientEvent event) {
            this.event = event;
        }

        public CloudConnectClientEvent.ClientEventType getEventType() {
            return event.getEventType();
        }

        public StartState getStartState() {
            return event.getStartState();
        }

        public Date getTimestamp() {
            // Date(long) reads the event timestamp as milliseconds since the epoch.
            return new Date(event.getTimestamp());
        }

        public ClientConnectionStatus getConnectionStatus() {
            return event.getConnectionStatus();
        }
    }

    /**
     * Carries the proxy domain and the session's rebuilt base URI so client entries can be shaped
     * per connection.
     */
    public static class ServerEventModel {
        private final CloudConnectServerEvent event;
        private final Optional<String> proxyDomain;
        private final UriComponentsBuilder uriBuilder;

        public ServerEventModel(CloudConnectServerEvent event, Optional<String> proxyDomain, UriComponentsBuilder uriBuilder) {
            this.event = event;
            this.proxyDomain = proxyDomain;
            this.uriBuilder = uriBuilder;
        }

        public CloudConnectServerEvent.ServerEventType getEventType() {
            return event.getEventType();
        }

        public StartState getStartState() {
            return event.getStartState();
        }

        public Date getTimestamp() {
            return new Date(event.getTimestamp());
        }

        /**
         * NON_NULL drops the client field from the JSON when the event has no single client.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public ClientInfoModel getClient() {
            ClientInfo info = event.getClient();
            if (info == null) {
                return null;
            } else {
                return new ClientInfoModel(info, proxyDomain, uriBuilder);
            }
        }

        /**
         * Collected into a Set, so entries that are equal by ClientInfoModel's equality are
         * merged.
         */
        public Set<ClientInfoModel> getClients() {
            return event.getClients().stream()
                    .map(info -> new ClientInfoModel(info, proxyDomain, uriBuilder))
                    .collect(Collectors.toSet());
        }

    }

    /**
     * Exposes only the proxy event's type and timestamp.
     */
    public static class ProxyEventModel {
        private final CloudConnectProxyEvent event;

        public ProxyEventModel(CloudConnectProxyEvent event) {
            this.event = event;
        }

        public CloudConnectProxyEvent.ProxyEventType getEventType() {
            return event.getEventType();
        }

        public Date getTimestamp() {
            return new Date(event.getTimestamp());
        }
    }

}
