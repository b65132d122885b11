/*
 * Listeners sit in a copy-on-write list. A write check stops at the first refusal and treats a
 * listener that throws as consenting. Each fire snapshots the list before queuing, so a listener
 * added later misses events already queued, and the single event thread ends after ten idle
 * seconds.
 */
package com.serotonin.bacnet4j.event;

import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

// Stand-in for the BACnet library's DeviceEventHandler (called members only): the listeners of one local device.
// Events reach them in order on the device's own event thread; write permission is asked on the caller's thread.
public class DeviceEventHandler {
    private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "BACnet device events");
                t.setDaemon(true);
                return t;
            });

    public void addListener(DeviceEventListener l) {
        listeners.add(l);
    }

    public void removeListener(DeviceEventListener l) {
        listeners.remove(l);
    }

    public boolean checkAllowPropertyWrite(Address from, BACnetObject obj, PropertyValue pv) {
        for (DeviceEventListener l : listeners) {
            try {
                if (!l.allowPropertyWrite(from, obj, pv))
                    return false;
            } catch (Throwable e) {
                l.listenerException(e);
            }
        }
        return true;
    }

    public void firePropertyWritten(Address from, BACnetObject obj, PropertyValue pv) {
        fire(l -> l.propertyWritten(from, obj, pv));
    }

    public void fireIAmReceived(RemoteDevice d) {
        fire(l -> l.iAmReceived(d));
    }

    public void fireCovNotification(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier initiatingDevice,
            ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining,
            SequenceOf<PropertyValue> listOfValues) {
        fire(l -> l.covNotificationReceived(subscriberProcessIdentifier, initiatingDevice, monitoredObjectIdentifier,
                timeRemaining, listOfValues));
    }

    public void fireRequestReceived(Address from, Service service) {
        fire(l -> l.requestReceived(from, service));
    }

    private void fire(Consumer<DeviceEventListener> event) {
        List<DeviceEventListener> snapshot = List.copyOf(listeners);
        executor.execute(() -> {
            for (DeviceEventListener l : snapshot) {
                try {
                    event.accept(l);
                } catch (Throwable e) {
                    try {
                        l.listenerException(e);
                    } catch (Throwable ignored) {
                        // The listener cannot even take its own exception.
                    }
                }
            }
        });
    }
}
