/*
 * Makes the MS/TP-specific point locators and REST models for a BACnet data source; the shared
 * settings and behaviour come from BACnetDataSourceVO, which is typed on this class.
 */
package com.serotonin.ma.bacnet.mstp;

import com.serotonin.ma.bacnet.BACnetDataSourceVO;

/**
 * A BACnet data source on an MS/TP local device.
 */
public class BACnetMSTPDataSourceVO extends BACnetDataSourceVO<BACnetMSTPDataSourceVO> {
    private static final long serialVersionUID = -1;

    @Override
    public BACnetMSTPointLocatorVO createPointLocator() {
        return new BACnetMSTPointLocatorVO();
    }

    @Override
    public BACnetMSTPDataSourceModel asModel() {
        return new BACnetMSTPDataSourceModel(this);
    }
}
