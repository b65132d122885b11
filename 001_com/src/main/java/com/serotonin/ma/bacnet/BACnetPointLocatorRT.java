package com.serotonin.ma.bacnet;

import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.m2m2.rt.dataSource.PointLocatorRT;

/**
 * Runtime view of a BACnet point: the remote device, object and property it reads and writes, and its COV
 * subscription state.
 */
public class BACnetPointLocatorRT extends PointLocatorRT<BACnetPointLocatorVO<?>> {
    private final ObjectIdentifier oid;
    private final PropertyIdentifier pid;
    /** When the COV subscription was last made, 0 while there is none. */
    long covSubscribed;

    public BACnetPointLocatorRT(BACnetPointLocatorVO<?> vo) {
        super(vo);
        oid = new ObjectIdentifier(vo.getObjectTypeId(), vo.getObjectInstanceNumber());
        pid = PropertyIdentifier.forId(vo.getPropertyIdentifierId());
    }

    public int getRemoteDeviceInstanceNumber() {
        return getVo().getRemoteDeviceInstanceNumber();
    }

    public ObjectIdentifier getOid() {
        return oid;
    }

    public PropertyIdentifier getPid() {
        return pid;
    }

    public int getWritePriority() {
        return getVo().getWritePriority();
    }

    public boolean isUseCovSubscription() {
        return getVo().isUseCovSubscription();
    }

    @Override
    public boolean isSettable() {
        return getVo().isSettable();
    }
}
