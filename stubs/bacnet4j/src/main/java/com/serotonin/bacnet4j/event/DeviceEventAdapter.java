/*
 * Gives every DeviceEventListener method a default. Listener exceptions go to this class's log at
 * error level, every property write is allowed, and each other notification is dropped, so a
 * subclass overrides only the events it needs.
 */
package com.serotonin.bacnet4j.event;

import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.RemoteObject;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.Choice;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.EventType;
import com.serotonin.bacnet4j.type.enumerated.MessagePriority;
import com.serotonin.bacnet4j.type.enumerated.NotifyType;
import com.serotonin.bacnet4j.type.notificationParameters.NotificationParameters;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Stand-in for the BACnet library's DeviceEventAdapter (called members only): a listener that allows every write,
// logs listener exceptions and ignores everything else.
public class DeviceEventAdapter implements DeviceEventListener {
    private static final Log LOG = LogFactory.getLog(DeviceEventAdapter.class);

    @Override
    public void listenerException(Throwable e) {
        LOG.error("Exception in a BACnet device listener", e);
    }

    @Override
    public void iAmReceived(RemoteDevice d) {
    }

    @Override
    public boolean allowPropertyWrite(Address from, BACnetObject obj, PropertyValue pv) {
        return true;
    }

    @Override
    public void propertyWritten(Address from, BACnetObject obj, PropertyValue pv) {
    }

    @Override
    public void iHaveReceived(RemoteDevice d, RemoteObject o) {
    }

    @Override
    public void covNotificationReceived(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier initiatingDevice,
            ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining,
            SequenceOf<PropertyValue> listOfValues) {
    }

    @Override
    public void eventNotificationReceived(UnsignedInteger processIdentifier, ObjectIdentifier initiatingDevice,
            ObjectIdentifier eventObjectIdentifier, TimeStamp timeStamp, UnsignedInteger notificationClass,
            UnsignedInteger priority, EventType eventType, CharacterString messageText, NotifyType notifyType,
            Boolean ackRequired, EventState fromState, EventState toState, NotificationParameters eventValues) {
    }

    @Override
    public void textMessageReceived(ObjectIdentifier textMessageSourceDevice, Choice messageClass,
            MessagePriority messagePriority, CharacterString message) {
    }

    @Override
    public void synchronizeTime(Address from, DateTime dateTime, boolean utc) {
    }

    @Override
    public void requestReceived(Address from, Service service) {
    }
}
