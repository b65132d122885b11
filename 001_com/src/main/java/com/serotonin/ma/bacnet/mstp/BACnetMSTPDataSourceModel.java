/*
 * REST model for a BACnet MSTP data source. It wraps either a new or a given
 * BACnetMSTPDataSourceVO.
 */
package com.serotonin.ma.bacnet.mstp;

import com.serotonin.ma.bacnet.BACnetDataSourceModel;

public class BACnetMSTPDataSourceModel extends BACnetDataSourceModel<BACnetMSTPDataSourceVO> {
    public BACnetMSTPDataSourceModel() {
        super(new BACnetMSTPDataSourceVO());
    }
    
    public BACnetMSTPDataSourceModel(BACnetMSTPDataSourceVO data) {
        super(data);
    }
}
