/*
 * Adapts bacnet4j's DeviceEventListener callbacks to one small handler interface per event, so a
 * script can register only the events it cares about. Each callback forwards its arguments
 * unchanged to the handler registered for that event and does nothing when none is set.
 * allowPropertyWrite is the only callback with a result, and it returns false when no handler is
 * registered. Each event holds one handler: registering again replaces the earlier one, and
 * registering null turns forwarding off.
 */
package com.serotonin.ma.bacnet;

import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.RemoteObject;
import com.serotonin.bacnet4j.event.DeviceEventListener;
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
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class ScriptableDeviceEventListener implements DeviceEventListener {
    
    /**
     * One slot per event, null until a handler is registered; a null slot means that event is
     * dropped here.
     */
    private ListenerExceptionHandler listenerExceptionHandler = null;
    private IAmReceivedHandler iAmReceivedHandler = null;
    private AllowPropertyWriteHandler allowPropertyWriteHandler = null;
    private PropertyWrittenHandler propertyWrittenHandler = null;
    private IHaveReceivedHandler iHaveReceivedHandler = null;
    private CovNotificationReceivedHandler covNotificationReceivedHandler = null;
    private EventNotificationReceivedHandler eventNotificationReceivedHandler = null;
    private TextMessageReceivedHandler textMessageReceivedHandler = null;
    private SynchronizeTimeHandler synchronizeTimeHandler = null;
    private RequestReceivedHandler requestReceivedHandler = null;

    /**
     * The interfaces defined below will be used to define a callback handler 
     * to receive notifications from the bacnet device, that are then passed
     * onto an associated script engine
     */
    
    public static interface ListenerExceptionHandler {
        public void listenerException(Throwable e);
    }
    
    /**
     * Without a handler, the exception stops here with no logging.
     */
    @Override
    public void listenerException(Throwable e) {
        if (this.listenerExceptionHandler != null)
            this.listenerExceptionHandler.listenerException(e);
    }

    /**
     * Replaces any earlier handler; null turns forwarding of listener exceptions off.
     */
    public void registerListenerExceptionHandler(ListenerExceptionHandler listenerExceptionHandler){
        this.listenerExceptionHandler = listenerExceptionHandler;
    }
    
    public static interface IAmReceivedHandler {
        public void iAmReceived(RemoteDevice d);
    }
    
    /**
     * Forwards the remote device that sent an I-Am; nothing happens when no handler is registered.
     */
    @Override
    public void iAmReceived(RemoteDevice d) {
        if (this.iAmReceivedHandler != null)
            this.iAmReceivedHandler.iAmReceived(d);
    }
    
    public void registerIAmReceivedHandler(IAmReceivedHandler iAmReceivedHandler){
        this.iAmReceivedHandler = iAmReceivedHandler;
    }


    /**
     * The handler decides whether a remote write to a local object's property is accepted,
     * returning true to allow it.
     */
    public static interface AllowPropertyWriteHandler {
        public boolean allowPropertyWrite(Address from, BACnetObject obj, PropertyValue pv);
    }
    
    @Override
    public boolean allowPropertyWrite(Address from, BACnetObject obj, PropertyValue pv) {
        if (this.allowPropertyWriteHandler != null)
            return this.allowPropertyWriteHandler.allowPropertyWrite(from, obj, pv);
        // With no handler registered, the answer is false, so writes are not allowed by default.
        return false;
    }

    /**
     * Replaces any earlier handler; passing null brings back the default answer of false.
     */
    public void registerAllowPropertyWriteHandler(AllowPropertyWriteHandler allowPropertyWriteHandler){
        this.allowPropertyWriteHandler = allowPropertyWriteHandler;
    }


    public static interface PropertyWrittenHandler {
        public void propertyWritten(Address from, BACnetObject obj, PropertyValue pv);
    }
    
    /**
     * Forwards the sender, the local object and the value after a write; no handler means no
     * callback.
     */
    @Override
    public void propertyWritten(Address from, BACnetObject obj, PropertyValue pv) {
        if (propertyWrittenHandler != null)
            propertyWrittenHandler.propertyWritten(from, obj, pv);
    }

    public void registerPropertyWrittenHandler(PropertyWrittenHandler propertyWrittenHandler){
        this.propertyWrittenHandler = propertyWrittenHandler;
    }


    public static interface IHaveReceivedHandler {
        public void iHaveReceived(RemoteDevice d, RemoteObject o);
    }
    
    /**
     * Forwards the device and the object named in an I-Have reply.
     */
    @Override
    public void iHaveReceived(RemoteDevice d, RemoteObject o) {
        if (iHaveReceivedHandler != null)
            iHaveReceivedHandler.iHaveReceived(d, o);
    }
    
    public void registerIHaveReceivedHandler(IHaveReceivedHandler iHaveReceivedHandler){
        this.iHaveReceivedHandler = iHaveReceivedHandler;
    }


    public static interface CovNotificationReceivedHandler {
        public void covNotificationReceived(final UnsignedInteger subscriberProcessIdentifier,
                final ObjectIdentifier initiatingDeviceIdentifier,
                final ObjectIdentifier monitoredObjectIdentifier, final UnsignedInteger timeRemaining,
                   final SequenceOf<PropertyValue> listOfValues);
    }
    
    @Override
    public void covNotificationReceived(final UnsignedInteger subscriberProcessIdentifier,
                final ObjectIdentifier initiatingDeviceIdentifier,
                final ObjectIdentifier monitoredObjectIdentifier, final UnsignedInteger timeRemaining,
                   final SequenceOf<PropertyValue> listOfValues) {
        // The five COV values go to the handler in the same order the library supplies them.
        if (covNotificationReceivedHandler != null)
            covNotificationReceivedHandler.covNotificationReceived(subscriberProcessIdentifier, 
                    initiatingDeviceIdentifier, monitoredObjectIdentifier, timeRemaining, listOfValues);
    }
    
    /**
     * Only one COV handler is kept, so a second registration silently replaces the first.
     */
    public void registerCovNotificationReceivedHandler(CovNotificationReceivedHandler covNotificationReceivedHandler){
        this.covNotificationReceivedHandler = covNotificationReceivedHandler;
    }


    public static interface EventNotificationReceivedHandler {
        public void eventNotificationReceived(final UnsignedInteger processIdentifier,
                final ObjectIdentifier initiatingDeviceIdentifier, final ObjectIdentifier eventObjectIdentifier,
                   final TimeStamp timeStamp, final UnsignedInteger notificationClass, final UnsignedInteger priority,
                   final EventType eventType, final CharacterString messageText, final NotifyType notifyType,
                   final com.serotonin.bacnet4j.type.primitive.Boolean ackRequired, final EventState fromState, final EventState toState,
                final NotificationParameters eventValues);
    }
    
    @Override
    public void eventNotificationReceived(final UnsignedInteger processIdentifier,
            final ObjectIdentifier initiatingDeviceIdentifier, final ObjectIdentifier eventObjectIdentifier,
               final TimeStamp timeStamp, final UnsignedInteger notificationClass, final UnsignedInteger priority,
               final EventType eventType, final CharacterString messageText, final NotifyType notifyType,
               final com.serotonin.bacnet4j.type.primitive.Boolean ackRequired, final EventState fromState, final EventState toState,
            final NotificationParameters eventValues) {
        // All thirteen event fields go to the handler in their original order; ackRequired is the
        // bacnet4j Boolean, not java.lang.Boolean.
        if (eventNotificationReceivedHandler != null)
            eventNotificationReceivedHandler.eventNotificationReceived(processIdentifier,
                       initiatingDeviceIdentifier,  eventObjectIdentifier, 
                       timeStamp, notificationClass, priority,
                       eventType, messageText, notifyType,
                       ackRequired, fromState, toState,
                    eventValues);
    }
    
    public void registerEventNotificationReceivedHandler(EventNotificationReceivedHandler eventNotificationReceivedHandler){
        this.eventNotificationReceivedHandler = eventNotificationReceivedHandler;
    }


    public static interface TextMessageReceivedHandler {
        public void textMessageReceived(ObjectIdentifier textMessageSourceDevice, Choice messageClass,
                MessagePriority messagePriority, CharacterString message);
    }
    
    @Override
    public void textMessageReceived(ObjectIdentifier textMessageSourceDevice, Choice messageClass,
            MessagePriority messagePriority, CharacterString message) {
        // Forwards the source device, class, priority and text of a received text message.
        if (textMessageReceivedHandler != null)
            textMessageReceivedHandler.textMessageReceived(textMessageSourceDevice, messageClass, messagePriority, message);
    }
    
    public void registerTextMessageReceivedHandler(TextMessageReceivedHandler textMessageReceivedHandler){
        this.textMessageReceivedHandler = textMessageReceivedHandler;
    }


    public static interface SynchronizeTimeHandler {
        public void synchronizeTime(Address from, DateTime dateTime, boolean utc);
    }
    
    @Override
    public void synchronizeTime(Address from, DateTime dateTime, boolean utc) {
        // The utc flag tells the handler whether dateTime came from a UTC time synchronization
        // request.
        if (synchronizeTimeHandler != null)
            synchronizeTimeHandler.synchronizeTime(from, dateTime, utc);
    }
    
    public void registerSynchronizeTimeHandler(SynchronizeTimeHandler synchronizeTimeHandler){
        this.synchronizeTimeHandler = synchronizeTimeHandler;
    }


    public static interface RequestReceivedHandler {
        public void requestReceived(Address from, Service service);
    }
    
    @Override
    public void requestReceived(Address from, Service service) {
        // Forwards each service request the library reports, together with the sender's address.
        if (requestReceivedHandler != null)
            requestReceivedHandler.requestReceived(from, service);
    }
    
    /**
     * Like the other register methods, this replaces the stored handler, so the new one receives
     * the next callback.
     */
    public void registerRequestReceivedHandler(RequestReceivedHandler requestReceivedHandler){
        this.requestReceivedHandler = requestReceivedHandler;
    }

}
