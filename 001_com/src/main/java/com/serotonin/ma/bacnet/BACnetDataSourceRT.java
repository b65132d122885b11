/*
 * Polls, subscribes to and writes BACnet properties for the points of one data source, through a
 * local device that initialize gets from LocalDeviceFactory and terminate releases. Each poll
 * groups the points by remote device instance number and looks each device up once. It then either
 * reads a point's property or (re)subscribes to its COV, and CovListener delivers the values of
 * subscribed points. Sets and relinquishes go through write at the locator's write priority.
 * encodableToValue and valueToEncodable convert between BACnet primitives and point values. The
 * local device field is null before a successful initialize and after terminate, and each path
 * that sends checks it first.
 */
package com.serotonin.ma.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.event.DeviceEventAdapter;
import com.serotonin.bacnet4j.service.confirmed.SubscribeCOVRequest;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.RequestUtils;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.rt.dataSource.PollingDataSource;
import com.serotonin.ma.bacnet.device.LocalDeviceConfig;
import com.serotonin.ma.bacnet.device.LocalDeviceDwr;
import com.serotonin.ma.bacnet.device.LocalDeviceFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime of the BACnet/IP and MS/TP data sources. On its local device it reads each point's property of its
 * remote object every poll, or subscribes to its changes (COV) and renews the subscription in time. Sets are
 * written at the point's priority; relinquishing writes Null at that priority.
 */
public class BACnetDataSourceRT extends PollingDataSource<BACnetDataSourceVO<?>> {
    /**
     * Volatile because the COV listener callback reads it as well as the poll, and terminate sets
     * it back to null.
     */
    private volatile LocalDevice localDevice;
    /**
     * The same listener object is passed to getLocalDevice and to releaseLocalDevice, so it must
     * stay this one instance for the life of the data source.
     */
    private final DeviceEventAdapter listener = new CovListener();
    /**
     * Whether the previous poll raised DEVICE_EXCEPTION_EVENT, so the event is returned to normal
     * once, on the first clean poll after it.
     */
    private boolean deviceEventActive;

    public BACnetDataSourceRT(BACnetDataSourceVO<?> vo) {
        super(vo);
        // With the VO defaults this is every 5 minutes.
        setPollingPeriod(vo.getUpdatePeriodType(), vo.getUpdatePeriods(), false);
    }

    @Override
    public void initialize() {
        long now = Common.timer.currentTimeMillis();
        LocalDeviceConfig config = LocalDeviceDwr.getLocalDevice(vo.getLocalDeviceConfig());
        // Returning before super.initialize() means polling is never started and localDevice stays
        // null, which doPoll, write and the listener all check.
        if (config == null) {
            raiseEvent(BACnetDataSourceVO.INITIALIZATION_EXCEPTION_EVENT, now, true,
                    new TranslatableMessage("mod.bacnet.configNotFound"));
            return;
        }
        try {
            localDevice = LocalDeviceFactory.getLocalDevice(config, listener);
        } catch (Exception e) {
            raiseEvent(BACnetDataSourceVO.INITIALIZATION_EXCEPTION_EVENT, now, true,
                    new TranslatableMessage("event.initializationError", e.getMessage()));
            return;
        }
        // Clears an initialization event raised by an earlier failed start.
        returnToNormal(BACnetDataSourceVO.INITIALIZATION_EXCEPTION_EVENT, now);
        super.initialize();
    }

    @Override
    public void terminate() {
        // Polling stops first, so no poll can renew a subscription while the loop below cancels
        // them.
        super.terminate();
        if (localDevice != null) {
            for (DataPointRT dp : points()) {
                BACnetPointLocatorRT locator = (BACnetPointLocatorRT) dp.getPointLocator();
                // covSubscribed is the time of the last successful subscribe and 0 means none, so
                // only subscribed points are cancelled.
                if (locator.covSubscribed != 0) {
                    try {
                        subscribe(localDevice.getRemoteDeviceBlocking(locator.getRemoteDeviceInstanceNumber()),
                                locator, false);
                    } catch (Exception e) {
                        // The subscription runs out by itself.
                    }
                }
            }
            // Released with the same listener it was obtained with.
            LocalDeviceFactory.releaseLocalDevice(localDevice, listener);
            localDevice = null;
        }
    }

    @Override
    protected void doPoll(long time) {
        if (localDevice == null)
            return;
        // Keyed by remote device instance in first-seen order, so each device is looked up once
        // per poll: 3 points on device 1001 and 2 on 1002 give two lookups.
        Map<Integer, List<DataPointRT>> devices = new LinkedHashMap<>();
        for (DataPointRT dp : points())
            devices.computeIfAbsent(((BACnetPointLocatorRT) dp.getPointLocator()).getRemoteDeviceInstanceNumber(),
                    k -> new ArrayList<>()).add(dp);

        boolean deviceError = false;
        for (Map.Entry<Integer, List<DataPointRT>> e : devices.entrySet()) {
            RemoteDevice rd;
            try {
                rd = localDevice.getRemoteDeviceBlocking(e.getKey());
            } catch (Exception ex) {
                // A device that cannot be found skips all of its points for this poll and leaves
                // their subscription times as they were.
                raiseEvent(BACnetDataSourceVO.DEVICE_EXCEPTION_EVENT, time, true,
                        new TranslatableMessage("mod.bacnet.event.deviceNotFound", e.getKey(), ex.getMessage()));
                deviceError = true;
                continue;
            }
            for (DataPointRT dp : e.getValue()) {
                BACnetPointLocatorRT locator = (BACnetPointLocatorRT) dp.getPointLocator();
                try {
                    if (locator.isUseCovSubscription()) {
                        // Renews at half the subscription lifetime: timeout minutes times 30000 ms
                        // is half of minutes times 60000. With 60 minutes a point is renewed once
                        // 1,800,000 ms (30 minutes) have passed since it last subscribed.
                        if (locator.covSubscribed == 0
                                || time - locator.covSubscribed > vo.getCovSubscriptionTimeoutMinutes() * 30000L) {
                            subscribe(rd, locator, true);
                            locator.covSubscribed = time;
                        }
                    } else {
                        // Only points without COV are read here. Subscribed points get values from
                        // CovListener alone.
                        Encodable value = RequestUtils.sendReadPropertyAllowNull(localDevice, rd, locator.getOid(),
                                locator.getPid());
                        dp.updatePointValue(new PointValueTime(
                                encodableToValue(value, dp.getDataTypeId(), dp.getVO().getExtendedName()), time));
                    }
                } catch (Exception ex) {
                    // Resetting to 0 makes the next poll subscribe again, whether the subscribe,
                    // the read or the value conversion failed.
                    locator.covSubscribed = 0;
                    raiseEvent(BACnetDataSourceVO.MESSAGE_EXCEPTION_EVENT, time, false, new TranslatableMessage(
                            "mod.bacnet.event.readFailed", dp.getVO().getExtendedName(), ex.getMessage()));
                }
            }
        }
        // Returns to normal only on the change from a poll with a device error to one without.
        if (!deviceError && deviceEventActive)
            returnToNormal(BACnetDataSourceVO.DEVICE_EXCEPTION_EVENT, time);
        deviceEventActive = deviceError;
    }

    /** Subscribes to the COV of the point's object for the configured time, or cancels the subscription. */
    private void subscribe(RemoteDevice rd, BACnetPointLocatorRT locator, boolean subscribe) throws Exception {
        // The subscriber process identifier is the data source id, which CovListener compares to
        // drop notifications meant for other data sources. Subscribing asks for unconfirmed
        // notifications with a lifetime in seconds (60 minutes gives 3600). Cancelling leaves both
        // fields out, which BACnet treats as cancellation. get() waits for the reply, so a failure
        // throws to the caller.
        localDevice.send(rd, new SubscribeCOVRequest(new UnsignedInteger(vo.getId()), locator.getOid(),
                subscribe ? Boolean.FALSE : null,
                subscribe ? new UnsignedInteger(vo.getCovSubscriptionTimeoutMinutes() * 60) : null)).get();
    }

    @Override
    public void setPointValueImpl(DataPointRT dataPoint, PointValueTime valueTime, SetPointSource source) {
        try {
            // The write comes first, so the point only takes the new value once the remote device
            // has accepted it.
            write(dataPoint, valueToEncodable(valueTime.getValue(), dataPoint.getDataTypeId()));
            dataPoint.setPointValue(valueTime, source);
        } catch (Exception e) {
            raiseEvent(BACnetDataSourceVO.MESSAGE_EXCEPTION_EVENT, Common.timer.currentTimeMillis(), false,
                    new TranslatableMessage("mod.bacnet.event.writeFailed", dataPoint.getVO().getExtendedName(),
                            e.getMessage()));
        }
    }

    /** Empties the point's slot of the remote priority array, then reads the value that is in force now. */
    @Override
    public void relinquish(DataPointRT dataPoint) {
        long time = Common.timer.currentTimeMillis();
        try {
            // write returns the remote device, so the read-back below reuses it without a second
            // lookup.
            RemoteDevice rd = write(dataPoint, Null.instance);
            BACnetPointLocatorRT locator = (BACnetPointLocatorRT) dataPoint.getPointLocator();
            // After Null the device's present value comes from the next lower filled priority or
            // its relinquish default, which is not known here, so it is read back.
            Encodable value = RequestUtils.sendReadPropertyAllowNull(localDevice, rd, locator.getOid(),
                    locator.getPid());
            dataPoint.updatePointValue(new PointValueTime(
                    encodableToValue(value, dataPoint.getDataTypeId(), dataPoint.getVO().getExtendedName()), time));
        } catch (Exception e) {
            raiseEvent(BACnetDataSourceVO.MESSAGE_EXCEPTION_EVENT, time, false, new TranslatableMessage(
                    "mod.bacnet.event.writeFailed", dataPoint.getVO().getExtendedName(), e.getMessage()));
        }
    }

    private RemoteDevice write(DataPointRT dataPoint, Encodable value) throws Exception {
        // Before a successful initialize or after terminate there is no local device to send
        // through.
        if (localDevice == null)
            throw new IllegalStateException(new TranslatableMessage("mod.bacnet.configNotFound")
                    .translate(Common.getTranslations()));
        BACnetPointLocatorRT locator = (BACnetPointLocatorRT) dataPoint.getPointLocator();
        RemoteDevice rd = localDevice.getRemoteDeviceBlocking(locator.getRemoteDeviceInstanceNumber());
        // A null array index writes the property as a whole, at the locator's priority.
        localDevice.send(rd, new WritePropertyRequest(locator.getOid(), locator.getPid(), null, value,
                new UnsignedInteger(locator.getWritePriority()))).get();
        return rd;
    }

    private List<DataPointRT> points() {
        // The copy is taken under the lock, so the loops that block on network requests do not
        // hold the lock on dataPoints.
        synchronized (dataPoints) {
            return new ArrayList<>(dataPoints);
        }
    }

    /** The BACnet value of a point value: the types of the binary, multistate, analog and character string objects. */
    static Encodable valueToEncodable(DataValue value, int dataTypeId) {
        switch (dataTypeId) {
        case DataTypes.BINARY:
            // Binary points are written as the BinaryPV enumeration, active or inactive.
            return value.getBooleanValue() ? BinaryPV.active : BinaryPV.inactive;
        case DataTypes.MULTISTATE:
            return new UnsignedInteger(value.getIntegerValue());
        case DataTypes.NUMERIC:
            // The double is narrowed to float, which keeps about 7 significant digits: 0.123456789
            // is written as about 0.12345679.
            return new Real((float) value.getDoubleValue());
        case DataTypes.ALPHANUMERIC:
            return new CharacterString(value.getStringValue());
        }
        // Any other data type, such as image, cannot be written.
        throw new IllegalArgumentException("Data type " + DataTypes.CODES.getCode(dataTypeId) + " cannot be written");
    }

    /**
     * The point value of a BACnet value for a point of the given data type. A value that does not fit the data type,
     * such as a text for a numeric point, is an IllegalArgumentException.
     */
    public static DataValue encodableToValue(Encodable value, int dataTypeId, String pointName) {
        switch (dataTypeId) {
        case DataTypes.BINARY:
            // Nonzero counts as true for each accepted type: a Real of 0.5 gives true, an
            // Enumerated of 0 gives false.
            if (value instanceof Boolean)
                return new BinaryValue(((Boolean) value).booleanValue());
            if (value instanceof Enumerated)
                return new BinaryValue(((Enumerated) value).intValue() != 0);
            if (value instanceof UnsignedInteger)
                return new BinaryValue(((UnsignedInteger) value).longValue() != 0);
            if (value instanceof Real)
                return new BinaryValue(((Real) value).floatValue() != 0);
            break;
        case DataTypes.MULTISTATE:
            // A Boolean maps to state 1 for true and 0 for false.
            if (value instanceof Enumerated)
                return new MultistateValue(((Enumerated) value).intValue());
            if (value instanceof UnsignedInteger)
                return new MultistateValue(((UnsignedInteger) value).intValue());
            if (value instanceof SignedInteger)
                return new MultistateValue(((SignedInteger) value).intValue());
            if (value instanceof Boolean)
                return new MultistateValue(((Boolean) value).booleanValue() ? 1 : 0);
            break;
        case DataTypes.NUMERIC:
            if (value instanceof Real)
                return new NumericValue(((Real) value).floatValue());
            if (value instanceof com.serotonin.bacnet4j.type.primitive.Double)
                return new NumericValue(((com.serotonin.bacnet4j.type.primitive.Double) value).doubleValue());
            if (value instanceof UnsignedInteger)
                return new NumericValue(((UnsignedInteger) value).longValue());
            if (value instanceof SignedInteger)
                return new NumericValue(((SignedInteger) value).longValue());
            if (value instanceof Enumerated)
                return new NumericValue(((Enumerated) value).intValue());
            if (value instanceof Boolean)
                return new NumericValue(((Boolean) value).booleanValue() ? 1 : 0);
            break;
        case DataTypes.ALPHANUMERIC:
            // Any non-null value becomes its text.
            if (value != null)
                return new AlphanumericValue(value.toString());
            break;
        }
        // A null value matches no case above and also ends here.
        throw new IllegalArgumentException(new TranslatableMessage("mod.bacnet.valueDoesNotFit", value, pointName,
                DataTypes.CODES.getCode(dataTypeId)).translate(Common.getTranslations()));
    }

    /** Takes the values of the subscribed points from the COV notifications of this data source. */
    class CovListener extends DeviceEventAdapter {
        @Override
        public void covNotificationReceived(UnsignedInteger subscriberProcessIdentifier,
                ObjectIdentifier initiatingDevice, ObjectIdentifier monitoredObjectIdentifier,
                UnsignedInteger timeRemaining, SequenceOf<PropertyValue> listOfValues) {
            // Notifications for another data source's subscriber id are ignored, and so are those
            // that arrive after terminate has cleared the local device.
            if (subscriberProcessIdentifier.intValue() != vo.getId() || localDevice == null)
                return;
            long time = Common.timer.currentTimeMillis();
            for (DataPointRT dp : points()) {
                BACnetPointLocatorRT locator = (BACnetPointLocatorRT) dp.getPointLocator();
                // A point takes the notification only if it uses COV and both its remote device
                // instance and its object identifier match.
                if (!locator.isUseCovSubscription()
                        || locator.getRemoteDeviceInstanceNumber() != initiatingDevice.getInstanceNumber()
                        || !locator.getOid().equals(monitoredObjectIdentifier))
                    continue;
                for (PropertyValue pv : listOfValues) {
                    // A notification can carry several properties, so only the locator's property
                    // is taken.
                    if (!pv.getPropertyIdentifier().equals(locator.getPid()))
                        continue;
                    try {
                        dp.updatePointValue(new PointValueTime(
                                encodableToValue(pv.getValue(), dp.getDataTypeId(), dp.getVO().getExtendedName()),
                                time));
                    } catch (IllegalArgumentException e) {
                        // Only conversion failures are caught, so one bad value does not stop the
                        // other points of the notification.
                        raiseEvent(BACnetDataSourceVO.MESSAGE_EXCEPTION_EVENT, time, false,
                                new TranslatableMessage("mod.bacnet.event.readFailed",
                                        dp.getVO().getExtendedName(), e.getMessage()));
                    }
                }
            }
        }
    }
}
