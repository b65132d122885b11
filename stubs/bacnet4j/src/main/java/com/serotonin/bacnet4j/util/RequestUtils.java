package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetErrorException;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.enumerated.ErrorCode;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

import java.util.List;
import java.util.Map;

// Stand-in for the BACnet library's RequestUtils (called members only): property reads from remote devices.
public class RequestUtils {
    // The value, or null if the object has no such property.
    public static Encodable sendReadPropertyAllowNull(LocalDevice localDevice, RemoteDevice d, ObjectIdentifier oid,
            PropertyIdentifier pid) throws BACnetException {
        try {
            return localDevice.send(d, new ReadPropertyRequest(oid, pid)).<ReadPropertyAck>get().getValue();
        } catch (BACnetErrorException e) {
            if (e.getError().getErrorCode().equals(ErrorCode.unknownProperty))
                return null;
            throw e;
        }
    }

    // Reads each property in turn; a property that cannot be read gives its error as the value. Stops early when
    // the listener returns true.
    public static PropertyValues readProperties(LocalDevice localDevice, RemoteDevice d, PropertyReferences refs,
            ReadListener listener) throws BACnetException {
        PropertyValues result = new PropertyValues();
        read(localDevice, d, refs, listener, result, new int[] { 0, refs.size() });
        return result;
    }

    // The same over several devices, each found with getRemoteDeviceBlocking.
    public static void readProperties(LocalDevice localDevice, DeviceObjectPropertyReferences refs,
            ReadListener listener) throws BACnetException {
        int[] count = { 0, 0 };
        for (PropertyReferences r : refs.getProperties().values())
            count[1] += r.size();
        for (Map.Entry<Integer, PropertyReferences> e : refs.getProperties().entrySet()) {
            RemoteDevice d = localDevice.getRemoteDeviceBlocking(e.getKey());
            if (read(localDevice, d, e.getValue(), listener, new PropertyValues(), count))
                return;
        }
    }

    private static boolean read(LocalDevice localDevice, RemoteDevice d, PropertyReferences refs,
            ReadListener listener, PropertyValues result, int[] count) throws BACnetException {
        for (Map.Entry<ObjectIdentifier, List<PropertyReference>> e : refs.getProperties().entrySet()) {
            for (PropertyReference ref : e.getValue()) {
                Encodable value;
                try {
                    // Each property is its own ReadProperty request, even where the device
                    // supports ReadPropertyMultiple, which the library's readProperties uses when
                    // the device offers it.
                    value = localDevice.send(d, new ReadPropertyRequest(e.getKey(), ref.getPropertyIdentifier(),
                            ref.getPropertyArrayIndex())).<ReadPropertyAck>get().getValue();
                } catch (BACnetErrorException ex) {
                    value = ex.getError();
                }
                result.add(e.getKey(), ref.getPropertyIdentifier(), ref.getPropertyArrayIndex(), value);
                count[0]++;
                if (listener != null && listener.progress((double) count[0] / count[1], d.getInstanceNumber(),
                        e.getKey(), ref.getPropertyIdentifier(), ref.getPropertyArrayIndex(), value))
                    return true;
            }
        }
        return false;
    }
}
