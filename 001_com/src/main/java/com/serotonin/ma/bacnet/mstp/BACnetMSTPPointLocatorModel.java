/*
 * REST and CSV model for a BACnet MSTP point locator that wraps a BACnetMSTPointLocatorVO. The CSV
 * type name and getTypeName both use the definition's TYPE_NAME, so the two stay aligned.
 */
package com.serotonin.ma.bacnet.mstp;

import com.serotonin.m2m2.web.mvc.rest.v1.csv.CSVEntity;
import com.serotonin.ma.bacnet.BACnetPointLocatorModel;

@CSVEntity(
        typeName= BACnetMSTPPointLocatorModelDefinition.TYPE_NAME
)
public class BACnetMSTPPointLocatorModel extends BACnetPointLocatorModel<BACnetMSTPointLocatorVO> {
    public BACnetMSTPPointLocatorModel() {
        super(new BACnetMSTPointLocatorVO());
    }
    
    public BACnetMSTPPointLocatorModel(BACnetMSTPointLocatorVO data) {
        super(data);
    }
    
    @Override
    public String getTypeName() {
        return BACnetMSTPPointLocatorModelDefinition.TYPE_NAME;
    }
}
