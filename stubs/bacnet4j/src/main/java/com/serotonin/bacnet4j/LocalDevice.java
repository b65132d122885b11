/*
 * Carries BACnet traffic by direct method calls between LocalDevice instances in the same JVM,
 * found through a static registry, instead of encoding packets on the transport as bacnet4j does.
 * A request is handled on the sending thread before the send call returns.
 */
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.event.DeviceEventHandler;
import com.serotonin.bacnet4j.exception.BACnetErrorException;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.exception.BACnetRuntimeException;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.exception.BACnetTimeoutException;
import com.serotonin.bacnet4j.npdu.Network;
import com.serotonin.bacnet4j.npdu.NetworkIdentifier;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck;
import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest;
import com.serotonin.bacnet4j.service.confirmed.SubscribeCOVRequest;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.service.unconfirmed.IAmRequest;
import com.serotonin.bacnet4j.service.unconfirmed.UnconfirmedCovNotificationRequest;
import com.serotonin.bacnet4j.service.unconfirmed.UnconfirmedRequestService;
import com.serotonin.bacnet4j.service.unconfirmed.WhoIsRequest;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.BACnetArray;
import com.serotonin.bacnet4j.type.constructed.ObjectTypesSupported;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.enumerated.ErrorClass;
import com.serotonin.bacnet4j.type.enumerated.ErrorCode;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.error.ErrorClassAndCode;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Stand-in for the BACnet library's LocalDevice (called members only): a BACnet device run by this program, with
// its device object and the objects added to it. Initialized devices whose networks reach each other (see
// Network) form an in-process BACnet network: a Who-Is brings I-Am from the others, and requests to a remote
// device read, write and subscribe to that device's objects. Listeners hear of it on the device's event thread.
public class LocalDevice {
    private static final Log LOG = LogFactory.getLog(LocalDevice.class);
    private static final List<LocalDevice> DEVICES = new ArrayList<>();

    private final Transport transport;
    private final BACnetObject deviceObject;
    private final Map<ObjectIdentifier, BACnetObject> objects = new LinkedHashMap<>();
    private final Map<Integer, RemoteDevice> remoteDevices = new HashMap<>();
    private final DeviceEventHandler eventHandler = new DeviceEventHandler();
    private volatile Address address;

    public LocalDevice(int deviceNumber, Transport transport) {
        this.transport = transport;
        deviceObject = new BACnetObject(this, ObjectType.device, deviceNumber, "Device " + deviceNumber) {
            @Override
            protected Encodable get(PropertyIdentifier pid) {
                if (!pid.equals(PropertyIdentifier.objectList))
                    return super.get(pid);
                synchronized (objects) {
                    return new BACnetArray<>(new ArrayList<>(objects.keySet()));
                }
            }
        };
        ServicesSupported services = new ServicesSupported();
        services.setReadProperty(true);
        services.setWriteProperty(true);
        services.setSubscribeCov(true);
        services.setWhoIs(true);
        services.setIAm(true);
        ObjectTypesSupported types = new ObjectTypesSupported();
        for (ObjectType t : new ObjectType[] { ObjectType.device, ObjectType.analogInput, ObjectType.analogValue,
                ObjectType.binaryInput, ObjectType.binaryValue, ObjectType.multiStateInput,
                ObjectType.multiStateValue, ObjectType.characterstringValue })
            types.set(t, true);
        deviceObject.writePropertyInternal(PropertyIdentifier.protocolServicesSupported, services);
        deviceObject.writePropertyInternal(PropertyIdentifier.protocolObjectTypesSupported, types);
        objects.put(deviceObject.getId(), deviceObject);
    }

    public Network getNetwork() {
        return transport.getNetwork();
    }

    public NetworkIdentifier getNetworkIdentifier() {
        return getNetwork().getNetworkIdentifier();
    }

    public DeviceEventHandler getEventHandler() {
        return eventHandler;
    }

    public BACnetObject getDeviceObject() {
        return deviceObject;
    }

    // Joins the network; a second device at the same address of the same network is refused.
    public void initialize() throws Exception {
        if (address != null)
            return;
        Network network = getNetwork();
        network.initialize();
        Address a = network.getLocalAddress();
        synchronized (DEVICES) {
            for (LocalDevice d : DEVICES) {
                if (network.reaches(d.getNetwork()) && d.address.getMacAddress().equals(a.getMacAddress())) {
                    network.terminate();
                    throw new BACnetException("Address " + a + " is already in use on " + network.getBroadcastDomain());
                }
            }
            address = a;
            DEVICES.add(this);
        }
        LOG.info("BACnet device " + deviceObject.getId().getInstanceNumber() + " joined " + network.getBroadcastDomain()
                + " at " + a);
    }

    public void terminate() {
        synchronized (DEVICES) {
            if (address == null)
                return;
            DEVICES.remove(this);
            address = null;
        }
        getNetwork().terminate();
    }

    public void addObject(BACnetObject obj) throws BACnetServiceException {
        synchronized (objects) {
            if (objects.containsKey(obj.getId()))
                throw new BACnetServiceException(ErrorClass.object, ErrorCode.duplicateObjectId,
                        obj.getId().toString());
            Encodable name = obj.readProperty(PropertyIdentifier.objectName, null);
            for (BACnetObject o : objects.values())
                if (o.readProperty(PropertyIdentifier.objectName, null).equals(name))
                    throw new BACnetServiceException(ErrorClass.object, ErrorCode.duplicateName, name.toString());
            objects.put(obj.getId(), obj);
        }
    }

    public void removeObject(ObjectIdentifier oid) throws BACnetServiceException {
        synchronized (objects) {
            if (oid.equals(deviceObject.getId()) || objects.remove(oid) == null)
                throw new BACnetServiceException(ErrorClass.object, ErrorCode.unknownObject, String.valueOf(oid));
        }
    }

    public BACnetObject getObject(ObjectIdentifier oid) {
        synchronized (objects) {
            return objects.get(oid);
        }
    }

    public IAmRequest getIAm() {
        return new IAmRequest(deviceObject.getId());
    }

    public void sendGlobalBroadcast(UnconfirmedRequestService service) {
        Address from = address;
        if (from == null)
            throw new BACnetRuntimeException("Local device is not initialized");
        for (LocalDevice d : peers())
            d.receive(from, service);
    }

    public void sendUnconfirmed(Address to, UnconfirmedRequestService service) {
        LocalDevice d = peer(to);
        if (d != null)
            d.receive(address, service);
    }

    /**
     * In bacnet4j, send hands the request to the transport and the future completes later. Here
     * the peer handles the request before send returns, so the future is already settled. An
     * unreachable peer gives a BACnetTimeoutException at once rather than after the transport
     * timeout and retries.
     */
    public ServiceFuture send(RemoteDevice remote, ConfirmedRequestService service) {
        LocalDevice d = peer(remote.getAddress());
        if (d == null)
            return new ServiceFuture(null, new BACnetTimeoutException("No response from " + remote));
        try {
            return new ServiceFuture(d.receive(address, service), null);
        } catch (BACnetServiceException e) {
            return new ServiceFuture(null, new BACnetErrorException(
                    new ErrorClassAndCode(e.getErrorClass(), e.getErrorCode())));
        }
    }

    // The known device, or the one answering a Who-Is within the transport timeout.
    public RemoteDevice getRemoteDeviceBlocking(int instanceNumber) throws BACnetException {
        synchronized (remoteDevices) {
            if (remoteDevices.containsKey(instanceNumber))
                return remoteDevices.get(instanceNumber);
        }
        UnsignedInteger i = new UnsignedInteger(instanceNumber);
        sendGlobalBroadcast(new WhoIsRequest(i, i));
        long deadline = System.currentTimeMillis() + transport.getTimeout();
        synchronized (remoteDevices) {
            while (!remoteDevices.containsKey(instanceNumber)) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0)
                    throw new BACnetTimeoutException("No I-Am from device " + instanceNumber);
                try {
                    remoteDevices.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new BACnetException("Interrupted while waiting for device " + instanceNumber, e);
                }
            }
            return remoteDevices.get(instanceNumber);
        }
    }

    private List<LocalDevice> peers() {
        synchronized (DEVICES) {
            List<LocalDevice> peers = new ArrayList<>();
            if (address != null)
                for (LocalDevice d : DEVICES)
                    if (d != this && getNetwork().reaches(d.getNetwork()))
                        peers.add(d);
            return peers;
        }
    }

    private LocalDevice peer(Address to) {
        for (LocalDevice d : peers()) {
            Address a = d.address;
            if (a != null && a.getMacAddress().equals(to.getMacAddress()))
                return d;
        }
        return null;
    }

    /**
     * Only ReadProperty, WriteProperty and SubscribeCOV are served in this stub; every other
     * confirmed service is refused with serviceRequestDenied. bacnet4j's LocalDevice serves many
     * more, such as ReadPropertyMultiple.
     */
    private AcknowledgementService receive(Address from, ConfirmedRequestService service)
            throws BACnetServiceException {
        eventHandler.fireRequestReceived(from, service);
        if (service instanceof ReadPropertyRequest) {
            ReadPropertyRequest r = (ReadPropertyRequest) service;
            return new ReadPropertyAck(object(r.getObjectIdentifier()).readProperty(r.getPropertyIdentifier(),
                    r.getPropertyArrayIndex()));
        }
        if (service instanceof WritePropertyRequest) {
            WritePropertyRequest w = (WritePropertyRequest) service;
            object(w.getObjectIdentifier()).writeProperty(from, new PropertyValue(w.getPropertyIdentifier(),
                    w.getPropertyArrayIndex(), w.getPropertyValue(), w.getPriority()));
            return null;
        }
        if (service instanceof SubscribeCOVRequest) {
            SubscribeCOVRequest s = (SubscribeCOVRequest) service;
            BACnetObject o = object(s.getMonitoredObjectIdentifier());
            if (s.getIssueConfirmedNotifications() == null && s.getLifetime() == null)
                o.removeCovSubscription(from, s.getSubscriberProcessIdentifier());
            else
                o.addCovSubscription(from, s.getSubscriberProcessIdentifier(), s.getLifetime());
            return null;
        }
        throw new BACnetServiceException(ErrorClass.services, ErrorCode.serviceRequestDenied,
                service.getClass().getSimpleName());
    }

    private void receive(Address from, UnconfirmedRequestService service) {
        if (address == null)
            return;
        eventHandler.fireRequestReceived(from, service);
        if (service instanceof WhoIsRequest) {
            WhoIsRequest w = (WhoIsRequest) service;
            long i = deviceObject.getId().getInstanceNumber();
            if (w.getDeviceInstanceRangeLowLimit() == null || w.getDeviceInstanceRangeLowLimit().longValue() <= i
                    && i <= w.getDeviceInstanceRangeHighLimit().longValue())
                sendGlobalBroadcast(getIAm());
        } else if (service instanceof IAmRequest) {
            int i = ((IAmRequest) service).getIAmDeviceIdentifier().getInstanceNumber();
            RemoteDevice d;
            synchronized (remoteDevices) {
                d = remoteDevices.get(i);
                if (d == null || !d.getAddress().equals(from)) {
                    d = new RemoteDevice(i, from);
                    remoteDevices.put(i, d);
                }
                remoteDevices.notifyAll();
            }
            eventHandler.fireIAmReceived(d);
        } else if (service instanceof UnconfirmedCovNotificationRequest) {
            UnconfirmedCovNotificationRequest n = (UnconfirmedCovNotificationRequest) service;
            eventHandler.fireCovNotification(n.getSubscriberProcessIdentifier(), n.getInitiatingDeviceIdentifier(),
                    n.getMonitoredObjectIdentifier(), n.getTimeRemaining(), n.getListOfValues());
        }
    }

    private BACnetObject object(ObjectIdentifier oid) throws BACnetServiceException {
        BACnetObject o = getObject(oid);
        if (o == null)
            throw new BACnetServiceException(ErrorClass.object, ErrorCode.unknownObject, String.valueOf(oid));
        return o;
    }

    @Override
    public String toString() {
        return "LocalDevice(" + deviceObject.getId().getInstanceNumber() + ", " + getNetworkIdentifier() + ")";
    }
}
