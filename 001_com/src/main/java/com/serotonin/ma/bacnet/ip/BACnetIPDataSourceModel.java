/*
 * REST model for a BACnet IP data source: the no-argument constructor wraps a new
 * BACnetIPDataSourceVO, and the other constructor wraps a given one.
 */
package com.serotonin.ma.bacnet.ip;

import com.serotonin.ma.bacnet.BACnetDataSourceModel;
import com.serotonin.ma.bacnet.BACnetDataSourceVO;

public class BACnetIPDataSourceModel extends BACnetDataSourceModel<BACnetDataSourceVO<BACnetIPDataSourceVO>> {
    public BACnetIPDataSourceModel() {
        super(new BACnetIPDataSourceVO());
    }
    
    public BACnetIPDataSourceModel(BACnetIPDataSourceVO data) {
        super(data);
    }
}
