/*
 * Relays WebSocket messages in both directions between an incoming session and an outgoing
 * connection to the target URL. When the incoming side connects, its listener opens the outgoing
 * connection, copying the incoming cookies and adding an authorization header fetched from the
 * proxy for this user and guid. Each listener forwards text and binary frames to the other side's
 * session. A close or error on either side closes both sessions. The two volatile session fields
 * are the only state the listeners share, and each is set once.
 */
package com.tallaren.mango.cloudConnect.proxy;

import com.tallaren.mango.spring.components.executors.MangoExecutors;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.User;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.websocket.api.CloseStatus;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudConnectWebSocketProxy {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final CloudConnectProxy proxy;
    private final User user;
    private final URI targetUrl;
    private final String guid;
    private final WebSocketListener server;
    private final WebSocketListener client;
    /**
     * Null until the matching listener's connect callback runs; volatile because each listener
     * reads the other side's field from its own callback threads.
     */
    private volatile Session serverSession;
    private volatile Session clientSession;
    private final MangoExecutors mangoExecutors;

    /**
     * Both listeners are built here, but only the server listener is handed out, through
     * getServer; the client listener is used only by the connect call in the server listener.
     */
    public CloudConnectWebSocketProxy(CloudConnectProxy proxy, User user, URI targetUrl, String guid) {
        this.mangoExecutors = Common.getBean(MangoExecutors.class);

        this.proxy = proxy;
        this.user = user;
        this.targetUrl = targetUrl;
        this.guid = guid;
        this.server = new WebSocketProxyServerListener();
        this.client = new WebSocketProxyClientListener();
    }

    /**
     * Each field is read once into a local, so the null check and the close act on the same
     * reference even if the field changes. The isOpen checks skip sessions that are already
     * closed, which matters because each side's close callback calls back into this method.
     */
    public void closeSessions(CloseStatus status) {
        Session serverSession = this.serverSession;
        if (serverSession != null && serverSession.isOpen()) {
            serverSession.close(status);
        }

        Session clientSession = this.clientSession;
        if (clientSession != null && clientSession.isOpen()) {
            clientSession.close(status);
        }
    }

    /**
     * Wraps only the given slice of the payload and starts an asynchronous send without waiting
     * for it to finish. If the session is null or closed, the message is dropped and only a debug
     * line is logged.
     */
    private void sendBinaryMessage(Session session, byte[] payload, int offset, int len) {
        if (session != null && session.isOpen()) {
            session.getRemote().sendBytesByFuture(ByteBuffer.wrap(payload, offset, len));
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Can't relay binary message, session {} not open", session);
            }
        }
    }

    /**
     * Works the same way as the binary relay: the send is started asynchronously, and a null or
     * closed session drops the message.
     */
    private void sendTextMessage(Session session, String message) {
        if (session != null && session.isOpen()) {
            session.getRemote().sendStringByFuture(message);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Can't relay text message, session {} not open. Message {}", session, message);
            }
        }
    }

    public class WebSocketProxyServerListener implements WebSocketListener {

        @Override
        public void onWebSocketConnect(Session session) {
            // A second connect on the same proxy instance is rejected, so each instance serves
            // exactly one incoming connection.
            if (serverSession != null) {
                throw new IllegalStateException("Server session already connected");
            }
            serverSession = session;

            // The outgoing upgrade request carries the incoming request's cookies.
            ClientUpgradeRequest clientUpgradeRequest = new ClientUpgradeRequest();
            clientUpgradeRequest.setCookies(session.getUpgradeRequest().getCookies());

            // Blocks this connect callback until the target connection is made, for at most 30
            // seconds. A timeout, interruption or failure lands in the catch below and closes both
            // sides with SERVER_ERROR; a target connection made later is closed by its listener.
            try {
                //connect to target
                proxy.getAuthorizationHeader(user, guid).thenComposeAsync(authorizationHeader -> {
                    // If no header is returned, the target is contacted without an Authorization
                    // header.
                    if(authorizationHeader != null) {
                        clientUpgradeRequest.setHeader(HttpHeader.AUTHORIZATION.asString(), authorizationHeader);
                    }
                    try {
                        // The connect future is adapted to a CompletableFuture so that
                        // thenComposeAsync can chain it after the header lookup.
                        return mangoExecutors.makeCompletable(proxy.getWebSocketClient().connect(client, targetUrl, clientUpgradeRequest));
                    } catch (IOException e) {
                        // The lambda cannot throw checked exceptions, so the IOException is
                        // wrapped. get then reports it as an ExecutionException.
                        throw new CompletionException(e);
                    }
                }).get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                // An ExecutionException is unwrapped so that the close reason carries the
                // underlying failure's message. Timeouts and interrupts are used as they are.
                Throwable t = e;
                if (e instanceof ExecutionException) {
                    t = e.getCause();
                }
                if (log.isDebugEnabled()) {
                    log.debug("Couldn't connect client WebSocket", t);
                }
                closeSessions(new CloseStatus(StatusCode.SERVER_ERROR, t.getMessage()));
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            // The close code and reason from the incoming side are passed on to both sessions,
            // with a null reason replaced by an empty string.
            closeSessions(new CloseStatus(statusCode, reason == null ? "" : reason));
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            if (log.isDebugEnabled()) {
                log.debug("WebSocket server error", cause);
            }
            closeSessions(new CloseStatus(StatusCode.SERVER_ERROR, cause.getMessage()));
        }

        @Override
        public void onWebSocketText(String message) {
            // Until the outgoing connection is made, clientSession is null, so text sent early by
            // the incoming side is dropped by sendTextMessage.
            sendTextMessage(clientSession, message);
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            sendBinaryMessage(clientSession, payload, offset, len);
        }
    }

    public class WebSocketProxyClientListener implements WebSocketListener {

        @Override
        public void onWebSocketConnect(Session session) {
            // Same one-shot rule as the server listener. serverSession was already set before this
            // connect was started, so the isOpen call below does not see a null.
            if (clientSession != null) {
                throw new IllegalStateException("Client session already connected");
            }
            clientSession = session;
            // A connect that completes after the server side was closed (e.g. after the 30 second
            // wait above) is closed at once.
            if (!serverSession.isOpen()) {
                closeSessions(new CloseStatus(StatusCode.SERVER_ERROR, "Server session closed"));
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            // A close from the target side is passed on to both sessions with the same code and
            // reason.
            closeSessions(new CloseStatus(statusCode, reason == null ? "" : reason));
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            if (log.isDebugEnabled()) {
                log.debug("WebSocket client error", cause);
            }
            closeSessions(new CloseStatus(StatusCode.SERVER_ERROR, cause.getMessage()));
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            // Frames from the target go back to the incoming session.
            sendBinaryMessage(serverSession, payload, offset, len);
        }

        @Override
        public void onWebSocketText(String message) {
            sendTextMessage(serverSession, message);
        }
    }

    /**
     * Package-private accessor for the listener that handles the incoming side.
     */
    WebSocketListener getServer() {
        return server;
    }
}
