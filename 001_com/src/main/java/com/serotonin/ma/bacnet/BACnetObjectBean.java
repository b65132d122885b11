package com.serotonin.ma.bacnet;

import java.util.ArrayList;
import java.util.List;

/**
 * One object of a remote device as the object list shows it. The retriever fills it in while it is already in
 * hash sets, so it keeps the identity equals and hashCode.
 */
public class BACnetObjectBean {
    private int objectTypeId;
    private String objectTypeDescription;
    private int instanceNumber;
    private boolean cov;
    private int dataTypeId;
    /**
     * The units of an analog object, the inactive and active texts of a binary one, or the state texts of a
     * multistate one.
     */
    private List<String> unitsDescription = new ArrayList<>();
    private String objectName;
    private String presentValue;
    private String description;

    public int getObjectTypeId() {
        return objectTypeId;
    }

    public void setObjectTypeId(int objectTypeId) {
        this.objectTypeId = objectTypeId;
    }

    public String getObjectTypeDescription() {
        return objectTypeDescription;
    }

    public void setObjectTypeDescription(String objectTypeDescription) {
        this.objectTypeDescription = objectTypeDescription;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public boolean isCov() {
        return cov;
    }

    public void setCov(boolean cov) {
        this.cov = cov;
    }

    public int getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(int dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public List<String> getUnitsDescription() {
        return unitsDescription;
    }

    public void setUnitsDescription(List<String> unitsDescription) {
        this.unitsDescription = unitsDescription == null ? new ArrayList<>() : new ArrayList<>(unitsDescription);
    }

    /** The units description as one text. */
    public String getUnit() {
        return String.join(", ", unitsDescription);
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getPresentValue() {
        return presentValue;
    }

    public void setPresentValue(String presentValue) {
        this.presentValue = presentValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
