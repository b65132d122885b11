package com.serotonin.m2m2.rt.event;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.event.type.EventType;
import com.serotonin.m2m2.vo.User;

/**
 * Stand-in core: raises events into the events table (and userEvents, for the admins) and the log; an event
 * that can return to normal stays active, and is not raised again, until it does.
 */
public class EventManager {
    private static final Log LOG = LogFactory.getLog(EventManager.class);
    public static final int RTN_CAUSE_RETURN_TO_NORMAL = 1;
    public static final int RTN_CAUSE_SOURCE_DISABLED = 4;
    private final Map<EventType, Integer> active = new ConcurrentHashMap<>();

    public void raiseEvent(EventType type, long time, boolean rtnApplicable, int alarmLevel,
            TranslatableMessage message, Map<String, Object> context) {
        if (alarmLevel == AlarmLevels.IGNORE || rtnApplicable && active.containsKey(type))
            return;
        LOG.warn("Event " + type + " raised: " + message.translate(Common.getTranslations()));
        if (alarmLevel == AlarmLevels.DO_NOT_LOG)
            return;
        // No event handlers run here, and only admins get a userEvents row, unlike the core, which
        // also runs the handlers set up for the event type.
        int id = Common.databaseProxy.insert("insert into events (typeName, subtypeName, typeRef1, typeRef2, "
                + "activeTs, rtnApplicable, alarmLevel, message) values (?,?,?,?,?,?,?,?)", type.getEventType(),
                type.getEventSubtype(), type.getReferenceId1(), type.getReferenceId2(), time, rtnApplicable ? "Y" : "N",
                alarmLevel, message.serialize());
        for (User user : UserDao.instance.getUsers())
            if (user.isAdmin())
                Common.databaseProxy.getJdbcTemplate()
                        .update("insert into userEvents (eventId, userId, silenced) values (?,?,'N')", id, user.getId());
        if (rtnApplicable)
            active.put(type, id);
    }

    public void returnToNormal(EventType type, long time) {
        returnToNormal(type, time, RTN_CAUSE_RETURN_TO_NORMAL);
    }

    public void returnToNormal(EventType type, long time, int cause) {
        Integer id = active.remove(type);
        if (id == null)
            return;
        Common.databaseProxy.getJdbcTemplate().update("update events set rtnTs=?, rtnCause=? where id=?", time, cause,
                id);
        LOG.info("Event " + type + " returned to normal");
    }

    /** Returns to normal the active events of a source (a data source or publisher) that stops. */
    public void cancelEventsForSource(String typeName, int sourceId) {
        for (Iterator<EventType> it = active.keySet().iterator(); it.hasNext();) {
            EventType type = it.next();
            if (type.getEventType().equals(typeName) && type.getReferenceId1() == sourceId)
                returnToNormal(type, Common.timer.currentTimeMillis(), RTN_CAUSE_SOURCE_DISABLED);
        }
    }
}
