/*
 * Makes the IP-specific point locators and REST models for a BACnet data source; the shared
 * settings and behaviour come from BACnetDataSourceVO, which is typed on this class.
 */
package com.serotonin.ma.bacnet.ip;

import com.serotonin.ma.bacnet.BACnetDataSourceVO;

/**
 * A BACnet data source on a BACnet/IP local device.
 */
public class BACnetIPDataSourceVO extends BACnetDataSourceVO<BACnetIPDataSourceVO> {
    private static final long serialVersionUID = -1;

    @Override
    public BACnetIPPointLocatorVO createPointLocator() {
        return new BACnetIPPointLocatorVO();
    }

    @Override
    public BACnetIPDataSourceModel asModel() {
        return new BACnetIPDataSourceModel(this);
    }
}
