/*
 * REST and CSV model for a BACnet IP point locator that wraps a BACnetIPPointLocatorVO. The CSV
 * type name and getTypeName both come from the definition's TYPE_NAME, so they cannot drift apart.
 */
package com.serotonin.ma.bacnet.ip;

import com.serotonin.m2m2.web.mvc.rest.v1.csv.CSVEntity;
import com.serotonin.ma.bacnet.BACnetPointLocatorModel;

@CSVEntity(
        typeName = BACnetIPPointLocatorModelDefinition.TYPE_NAME
)
public class BACnetIPPointLocatorModel extends BACnetPointLocatorModel<BACnetIPPointLocatorVO> {
    public BACnetIPPointLocatorModel() {
        super(new BACnetIPPointLocatorVO());
    }
    
    public BACnetIPPointLocatorModel(BACnetIPPointLocatorVO data) {
        super(data);
    }
    
    @Override
    public String getTypeName() {
        return BACnetIPPointLocatorModelDefinition.TYPE_NAME;
    }
}
