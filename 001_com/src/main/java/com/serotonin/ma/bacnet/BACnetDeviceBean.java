package com.serotonin.ma.bacnet;

/**
 * One remote device that answered a Who-Is. Its instance number, network number and MAC are what an object list
 * request names (BacnetDiscoveryObjectRequestBean).
 */
public class BACnetDeviceBean {
    private int instanceNumber;
    private String name;
    private int networkNumber;
    private String mac;
    private String description;

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNetworkNumber() {
        return networkNumber;
    }

    public void setNetworkNumber(int networkNumber) {
        this.networkNumber = networkNumber;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
