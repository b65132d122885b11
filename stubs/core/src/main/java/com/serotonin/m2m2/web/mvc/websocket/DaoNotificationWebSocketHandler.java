package com.serotonin.m2m2.web.mvc.websocket;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.socket.WebSocketSession;

import com.serotonin.m2m2.vo.User;
import com.tallaren.mango.spring.events.DaoEvent;

/**
 * Stand-in core: pushes a DAO's creates, updates and deletes to each open session whose user may see the VO:
 * {"action": "add"|"update"|"delete", "object": model, "originalXid" (on update), "initiatorId"}.
 */
public abstract class DaoNotificationWebSocketHandler<T> extends MultiSessionWebSocketHandler {
    private static final Log LOG = LogFactory.getLog(DaoNotificationWebSocketHandler.class);

    protected abstract boolean hasPermission(User user, T vo);

    protected abstract Object createModel(T vo);

    protected void notify(DaoEvent<? extends T> event) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("action", event.getType() == DaoEvent.Type.CREATE ? "add"
                : event.getType() == DaoEvent.Type.UPDATE ? "update" : "delete");
        message.put("object", createModel(event.getVo()));
        if (event.getOriginalXid() != null)
            message.put("originalXid", event.getOriginalXid());
        if (event.getInitiatorId() != null)
            message.put("initiatorId", event.getInitiatorId());
        for (WebSocketSession session : sessions) {
            User user = getUser(session);
            if (user != null && session.isOpen() && hasPermission(user, event.getVo()))
                try {
                    sendRawMessage(session, message);
                } catch (Exception e) {
                    LOG.warn("Websocket notification failed", e);
                }
        }
    }
}
