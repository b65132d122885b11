/*
 * Adapts a BACnet point locator value object into a REST model whose properties are read and
 * written through JSON and CSV. Each accessor reads or writes the wrapped data object directly, so
 * the model holds no state of its own. The object type and the property identifier are stored as
 * numeric ids but shown to clients as string codes or names, and the accessors convert between
 * them in both directions. CSV column order numbers fix where each field sits in an exported row.
 */
package com.serotonin.ma.bacnet;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.serotonin.bacnet4j.exception.BACnetRuntimeException;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.web.mvc.rest.v1.csv.CSVColumnGetter;
import com.serotonin.m2m2.web.mvc.rest.v1.csv.CSVColumnSetter;
import com.serotonin.m2m2.web.mvc.rest.v1.csv.CSVEntity;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataPoint.PointLocatorModel;

@CSVEntity(derived = true)
public abstract class BACnetPointLocatorModel<T extends BACnetPointLocatorVO<?>> extends
        PointLocatorModel<BACnetPointLocatorVO<?>> {

    /**
     * The given locator is handed to the superclass, which keeps it as the data field that every
     * accessor below reads and writes.
     */
    public BACnetPointLocatorModel(T data) {
        super(data);
    }

    @JsonGetter("remoteDeviceInstanceNumber")
    @CSVColumnGetter(order = 20, header = "remoteDeviceInstanceNumber")
    public int getRemoteDeviceInstanceNumber() {
        return data.getRemoteDeviceInstanceNumber();
    }

    @JsonSetter("remoteDeviceInstanceNumber")
    @CSVColumnSetter(order = 20, header = "remoteDeviceInstanceNumber")
    public void setRemoteDeviceInstanceNumber(int remoteDeviceInstanceNumber) {
        data.setRemoteDeviceInstanceNumber(remoteDeviceInstanceNumber);
    }

    @JsonGetter("objectTypeId")
    @CSVColumnGetter(order = 21, header = "objectTypeId")
    public String getObjectTypeId() {
        // The stored object type id is turned into its string code through OBJECT_TYPE_CODES, and
        // the setter below applies the reverse lookup when a code comes in.
        return BACnetPointLocatorVO.OBJECT_TYPE_CODES.getCode(data.getObjectTypeId());
    }

    @JsonSetter("objectTypeId")
    @CSVColumnSetter(order = 21, header = "objectTypeId")
    public void setObjectTypeId(String objectTypeId) {
        data.setObjectTypeId(BACnetPointLocatorVO.OBJECT_TYPE_CODES.getId(objectTypeId));
    }

    @JsonGetter("objectInstanceNumber")
    @CSVColumnGetter(order = 22, header = "objectInstanceNumber")
    public int getObjectInstanceNumber() {
        return data.getObjectInstanceNumber();
    }

    @JsonSetter("objectInstanceNumber")
    @CSVColumnSetter(order = 22, header = "objectInstanceNumber")
    public void setObjectInstanceNumber(int objectInstanceNumber) {
        data.setObjectInstanceNumber(objectInstanceNumber);
    }

    @JsonGetter("propertyIdentifierId")
    @CSVColumnGetter(order = 23, header = "propertyIdentifierId")
    public String getPropertyIdentifierId() {
        // The stored numeric property id is shown as its BACnet name, and the setter below maps a
        // name back to its number.
        return PropertyIdentifier.nameForId(data.getPropertyIdentifierId());
    }

    @JsonSetter("propertyIdentifierId")
    @CSVColumnSetter(order = 23, header = "propertyIdentifierId")
    public void setPropertyIdentifierId(String propertyIdentifierId) {
        // An unknown name makes forName throw BACnetRuntimeException, which is caught here. The id
        // is then set to -1, so a bad name in a CSV row or JSON body is recorded instead of
        // aborting the load.
        try {
            data.setPropertyIdentifierId(PropertyIdentifier.forName(propertyIdentifierId).intValue());
        } catch (BACnetRuntimeException e) {
            data.setPropertyIdentifierId(-1);
        }
    }

    @JsonGetter("useCovSubscription")
    @CSVColumnGetter(order = 24, header = "useCovSubscription")
    public boolean isUseCovSubscription() {
        return data.isUseCovSubscription();
    }

    @JsonSetter("useCovSubscription")
    @CSVColumnSetter(order = 24, header = "useCovSubscription")
    public void setUseCovSubscription(boolean useCovSubscription) {
        data.setUseCovSubscription(useCovSubscription);
    }

    @JsonGetter("writePriority")
    @CSVColumnGetter(order = 25, header = "writePriority")
    public int getWritePriority() {
        return data.getWritePriority();
    }

    @JsonSetter("writePriority")
    @CSVColumnSetter(order = 25, header = "writePriority")
    public void setWritePriority(int writePriority) {
        data.setWritePriority(writePriority);
    }

    @JsonSetter("dataType")
    @CSVColumnSetter(order = 15, header = "dataType")
    public void setDataTypeId(String dataType) {
        // A data type code string is stored as the numeric id that DataTypes.CODES gives for it.
        data.setDataTypeId(DataTypes.CODES.getId(dataType));
    }

    @JsonSetter("settable")
    @CSVColumnSetter(order = 16, header = "settable")
    public void setSettable(boolean settable) {
        data.setSettable(settable);
    }
}
