package com.serotonin.ma.bacnet.mstp;

import com.serotonin.ma.bacnet.BACnetDataSourceVO;
import com.serotonin.ma.bacnet.device.LocalDeviceConfig;

/**
 * A BACnet data source on an MS/TP local device.
 */
public class BACnetMSTPDataSourceVO extends BACnetDataSourceVO<BACnetMSTPDataSourceVO> {
    private static final long serialVersionUID = -1;

    @Override
    protected LocalDeviceConfig.Type getConfigType() {
        return LocalDeviceConfig.Type.mstp;
    }

    @Override
    public BACnetMSTPointLocatorVO createPointLocator() {
        return new BACnetMSTPointLocatorVO();
    }

    @Override
    public BACnetMSTPDataSourceModel asModel() {
        return new BACnetMSTPDataSourceModel(this);
    }
}
