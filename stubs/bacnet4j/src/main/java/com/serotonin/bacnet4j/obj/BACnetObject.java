package com.serotonin.bacnet4j.obj;

import static com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier.*;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.service.unconfirmed.UnconfirmedCovNotificationRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.BACnetArray;
import com.serotonin.bacnet4j.type.constructed.PriorityArray;
import com.serotonin.bacnet4j.type.constructed.PriorityValue;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.StatusFlags;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ErrorClass;
import com.serotonin.bacnet4j.type.enumerated.ErrorCode;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.Unsigned32;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Stand-in for the BACnet library's BACnetObject (called members only): an object of a local device and its
// properties. Other devices read and write them and subscribe to changes of the present value (COV); the device's
// own program sets them with writePropertyInternal. A commandable present value keeps a priority array: a write
// fills a slot (priority 16 if none is given), a Null write empties it, and the present value is the value of the
// highest filled slot or else the relinquish default.
public class BACnetObject {
    private static final PropertyIdentifier[] READ_ONLY = { objectIdentifier, objectType, objectList, priorityArray,
            statusFlags, elapsedActiveTime };

    protected final LocalDevice localDevice;
    private final ObjectIdentifier id;
    private final Map<PropertyIdentifier, Encodable> properties = new ConcurrentHashMap<>();
    private final List<CovSubscription> subscriptions = new ArrayList<>();
    private boolean covReporting;
    private Float covDelta;
    private Encodable lastCovValue;
    private volatile long activeMillis = -1;
    private volatile long activeSince;

    public BACnetObject(LocalDevice localDevice, ObjectType type, int instanceNumber, String name) {
        this.localDevice = localDevice;
        id = new ObjectIdentifier(type, instanceNumber);
        properties.put(objectIdentifier, id);
        properties.put(objectName, new CharacterString(name));
        properties.put(objectType, type);
    }

    public ObjectIdentifier getId() {
        return id;
    }

    // The value of a property as others read it, or null if the object has no such property.
    protected Encodable get(PropertyIdentifier pid) {
        // Status flags come from outOfService alone, so inAlarm, fault and overridden are always
        // false in this stub, where the library's flags also follow event state and reliability.
        if (pid.equals(statusFlags)) {
            Encodable oos = properties.get(outOfService);
            return oos == null ? null : new StatusFlags(false, false, false, ((Boolean) oos).booleanValue());
        }
        if (pid.equals(elapsedActiveTime) && activeMillis >= 0) {
            long since = activeSince;
            return new Unsigned32((activeMillis + (since > 0 ? System.currentTimeMillis() - since : 0)) / 1000);
        }
        return properties.get(pid);
    }

    public Encodable readProperty(PropertyIdentifier pid, UnsignedInteger index) throws BACnetServiceException {
        Encodable value = get(pid);
        if (value == null)
            throw new BACnetServiceException(ErrorClass.property, ErrorCode.unknownProperty, pid + " of " + id);
        if (index == null)
            return value;
        if (!(value instanceof BACnetArray))
            throw new BACnetServiceException(ErrorClass.property, ErrorCode.propertyIsNotAnArray, pid.toString());
        List<?> values = ((BACnetArray<?>) value).getValues();
        long i = index.longValue();
        if (i == 0)
            return new UnsignedInteger(values.size());
        if (i > values.size())
            throw new BACnetServiceException(ErrorClass.property, ErrorCode.invalidArrayIndex, pid + "[" + i + "]");
        return (Encodable) values.get((int) i - 1);
    }

    public synchronized void writePropertyInternal(PropertyIdentifier pid, Encodable value) {
        put(pid, value);
        checkCov(pid);
    }

    // A write by another device: checked, allowed by the listeners, done, then reported to them.
    public synchronized void writeProperty(Address from, PropertyValue pv) throws BACnetServiceException {
        PropertyIdentifier pid = pv.getPropertyIdentifier();
        Encodable value = pv.getValue();
        Encodable old = get(pid);
        if (old == null)
            throw new BACnetServiceException(ErrorClass.property, ErrorCode.unknownProperty, pid + " of " + id);
        boolean commandable = pid.equals(presentValue) && properties.containsKey(priorityArray);
        if (pid.isOneOf(READ_ONLY) || pv.getPropertyArrayIndex() != null || pid.equals(presentValue)
                && id.getObjectType().isOneOf(ObjectType.analogInput, ObjectType.binaryInput,
                        ObjectType.multiStateInput) && !Boolean.TRUE.equals(properties.get(outOfService)))
            throw new BACnetServiceException(ErrorClass.property, ErrorCode.writeAccessDenied, pid + " of " + id);
        if (value == null || !(commandable && value instanceof Null) && !old.getClass().isInstance(value))
            throw new BACnetServiceException(ErrorClass.property, ErrorCode.invalidDataType, String.valueOf(value));
        Encodable states = properties.get(numberOfStates);
        if (pid.equals(presentValue) && value instanceof UnsignedInteger && states instanceof UnsignedInteger
                && (((UnsignedInteger) value).longValue() < 1
                        || ((UnsignedInteger) value).longValue() > ((UnsignedInteger) states).longValue()))
            throw new BACnetServiceException(ErrorClass.property, ErrorCode.valueOutOfRange, value.toString());
        if (!localDevice.getEventHandler().checkAllowPropertyWrite(from, this, pv))
            throw new BACnetServiceException(ErrorClass.property, ErrorCode.writeAccessDenied, "Write refused");
        if (commandable) {
            int priority = pv.getPriority() == null ? 16 : pv.getPriority().intValue();
            if (priority < 1 || priority > 16)
                throw new BACnetServiceException(ErrorClass.property, ErrorCode.valueOutOfRange, "Priority "
                        + priority);
            List<PriorityValue> slots = new ArrayList<>(((PriorityArray) properties.get(priorityArray)).getValues());
            slots.set(priority - 1, new PriorityValue(value));
            properties.put(priorityArray, new PriorityArray(slots));
            value = properties.get(relinquishDefault);
            for (PriorityValue slot : slots) {
                if (!(slot.getConstructedValue() instanceof Null)) {
                    value = slot.getConstructedValue();
                    break;
                }
            }
        }
        put(pid, value);
        localDevice.getEventHandler().firePropertyWritten(from, this, pv);
        checkCov(pid);
    }

    // Sets the present value and out-of-service flag, then adds the object to its device.
    protected void addToDevice(Encodable presentValueValue, boolean outOfServiceValue) throws BACnetServiceException {
        properties.put(presentValue, presentValueValue);
        properties.put(outOfService, Boolean.valueOf(outOfServiceValue));
        localDevice.addObject(this);
    }

    protected synchronized void enableCovReporting(Float increment) {
        covReporting = true;
        covDelta = increment;
        if (increment != null)
            properties.put(covIncrement, new Real(increment));
        lastCovValue = properties.get(presentValue);
    }

    protected synchronized void enableCommandable(Encodable relinquishDefaultValue) {
        properties.put(priorityArray, new PriorityArray());
        properties.put(relinquishDefault, relinquishDefaultValue);
    }

    // Counts the time the present value is active (elapsedActiveTime, in seconds).
    protected synchronized void enableActiveTime() {
        activeMillis = 0;
        activeSince = BinaryPV.active.equals(properties.get(presentValue)) ? System.currentTimeMillis() : 0;
    }

    /**
     * Takes no flag for confirmed notifications, so every COV notification is sent unconfirmed
     * here, unlike the library, which can also send confirmed ones.
     */
    public synchronized void addCovSubscription(Address subscriber, UnsignedInteger processId, UnsignedInteger lifetime)
            throws BACnetServiceException {
        if (!covReporting)
            throw new BACnetServiceException(ErrorClass.object, ErrorCode.optionalFunctionalityNotSupported,
                    "No COV reporting by " + id);
        removeCovSubscription(subscriber, processId);
        long expiry = lifetime == null || lifetime.longValue() == 0 ? 0
                : System.currentTimeMillis() + lifetime.longValue() * 1000;
        CovSubscription s = new CovSubscription(subscriber, processId, expiry);
        subscriptions.add(s);
        sendCov(s);
    }

    public synchronized void removeCovSubscription(Address subscriber, UnsignedInteger processId) {
        subscriptions.removeIf(s -> s.subscriber.equals(subscriber) && s.processId.equals(processId));
    }

    private void put(PropertyIdentifier pid, Encodable value) {
        if (activeMillis >= 0 && pid.equals(presentValue)) {
            boolean was = BinaryPV.active.equals(properties.get(pid));
            boolean is = BinaryPV.active.equals(value);
            if (was && !is) {
                activeMillis += System.currentTimeMillis() - activeSince;
                activeSince = 0;
            } else if (!was && is)
                activeSince = System.currentTimeMillis();
        }
        if (value == null)
            properties.remove(pid);
        else
            properties.put(pid, value);
    }

    private void checkCov(PropertyIdentifier pid) {
        if (!covReporting || !pid.isOneOf(presentValue, outOfService))
            return;
        Encodable value = properties.get(presentValue);
        if (pid.equals(presentValue)) {
            if (value == null || value.equals(lastCovValue))
                return;
            if (covDelta != null && value instanceof Real && lastCovValue instanceof Real
                    && Math.abs(((Real) value).floatValue() - ((Real) lastCovValue).floatValue()) < covDelta)
                return;
        }
        lastCovValue = value;
        long now = System.currentTimeMillis();
        subscriptions.removeIf(s -> s.expiry != 0 && s.expiry <= now);
        for (CovSubscription s : subscriptions)
            sendCov(s);
    }

    private void sendCov(CovSubscription s) {
        long remaining = s.expiry == 0 ? 0 : Math.max(0, (s.expiry - System.currentTimeMillis()) / 1000);
        List<PropertyValue> values = new ArrayList<>();
        values.add(new PropertyValue(presentValue, get(presentValue)));
        Encodable flags = get(statusFlags);
        if (flags != null)
            values.add(new PropertyValue(statusFlags, flags));
        localDevice.sendUnconfirmed(s.subscriber, new UnconfirmedCovNotificationRequest(s.processId,
                localDevice.getDeviceObject().getId(), id, new UnsignedInteger(remaining), new SequenceOf<>(values)));
    }

    @Override
    public String toString() {
        return "BACnetObject(" + id + ")";
    }

    private static class CovSubscription {
        final Address subscriber;
        final UnsignedInteger processId;
        final long expiry;

        CovSubscription(Address subscriber, UnsignedInteger processId, long expiry) {
            this.subscriber = subscriber;
            this.processId = processId;
            this.expiry = expiry;
        }
    }
}
