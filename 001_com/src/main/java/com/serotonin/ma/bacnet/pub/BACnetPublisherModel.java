/*
 * REST model for a BACnet publisher. Its only extra property, the local device configuration
 * string, is read from and written straight to the wrapped BACnetPublisherVO.
 */
package com.serotonin.ma.bacnet.pub;

import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublisherModel;

public class BACnetPublisherModel extends AbstractPublisherModel<BACnetPublisherVO,BACnetPublishedPoint> {
    
    public BACnetPublisherModel() {
        super(new BACnetPublisherVO());
    }

    public BACnetPublisherModel(BACnetPublisherVO data) {
        super(data);
    }
    
    public String getLocalDeviceConfig() {
        return data.getLocalDeviceConfig();
    }
    public void setLocalDeviceConfig(String localDeviceConfig) {
        data.setLocalDeviceConfig(localDeviceConfig);
    }
}
