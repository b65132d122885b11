/*
 * REST view of a BACnet published point. It passes the instance number and object name straight
 * through to the wrapped BACnetPublishedPoint and exposes the object type as a name instead of a
 * numeric id.
 */
package com.serotonin.ma.bacnet.pub;

import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublishedPointModel;

public class BACnetPublishedPointModel extends AbstractPublishedPointModel<BACnetPublishedPoint> {
    
    public BACnetPublishedPointModel() {
        super(new BACnetPublishedPoint());
    }
    
    public BACnetPublishedPointModel(BACnetPublishedPoint data) {
        super(data);
    }

    
    public int getInstanceNumber() {
        return data.getInstanceNumber();
    }
    public void setInstanceNumber(int instanceNumber) {
        data.setInstanceNumber(instanceNumber);
    }
    public String getObjectName() {
        return data.getObjectName();
    }
    public void setObjectName(String objectName) {
        data.setObjectName(objectName);
    }
    public String getObjectType() {
        return ObjectType.nameForId(data.getObjectTypeId());
    }
    public void setObjectType(String objectType) {
        // An unrecognised name is not rejected here. It stores -1, which isObjectTypeValid then
        // reports as invalid for every data type.
        ObjectType ot = ObjectType.forName(objectType);
        if(ot != null) {
            data.setObjectTypeId(ot.intValue());
        }else {
            data.setObjectTypeId(-1);
        }
    }

    @Override
    public String getPublisherTypeName() {
        return BACnetPublisherDef.TYPE_NAME;
    }
}
