package com.serotonin.m2m2.web.mvc.websocket;

import java.io.IOException;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.RestConfiguration;

/** Stand-in core: the base of the websocket handlers; the handshake puts the logged-in user in the session. */
public abstract class MangoWebSocketHandler extends TextWebSocketHandler {
    public static final CloseStatus NOT_AUTHORIZED = new CloseStatus(4003, "Not authorized");
    public static final String USER_ATTRIBUTE = "user";

    protected User getUser(WebSocketSession session) {
        return (User) session.getAttributes().get(USER_ATTRIBUTE);
    }

    /** Sends the object as JSON. */
    protected void sendRawMessage(WebSocketSession session, Object message) throws IOException {
        String json = RestConfiguration.MAPPER.writeValueAsString(message);
        synchronized (session) {
            session.sendMessage(new TextMessage(json));
        }
    }
}
