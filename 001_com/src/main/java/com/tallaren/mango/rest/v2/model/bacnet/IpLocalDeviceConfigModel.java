/*
 * Carries the settings for a local BACnet device on IP as plain bean properties.
 * setConfigProperties copies them onto a LocalDeviceConfig, overriding a hook declared by
 * LocalDeviceConfigModel. The setters store values as given and nothing here checks them. Any
 * field never set reaches the config as null for the strings and 0 for the numbers, including the
 * port and all three foreign BBMD settings.
 */
package com.tallaren.mango.rest.v2.model.bacnet;

import com.serotonin.ma.bacnet.device.LocalDeviceConfig;

public class IpLocalDeviceConfigModel extends LocalDeviceConfigModel {

    private String localBindAddress;
    private String broadcastAddress;
    private int subnet;
    private int port;
    private String foreignBBMDAddress;
    private int foreignBBMDPort;
    private int foreignBBMDTimeToLive;

    public String getLocalBindAddress() {
        return localBindAddress;
    }

    public void setLocalBindAddress(String localBindAddress) {
        this.localBindAddress = localBindAddress;
    }

    public String getBroadcastAddress() {
        return broadcastAddress;
    }

    public void setBroadcastAddress(String broadcastAddress) {
        this.broadcastAddress = broadcastAddress;
    }

    public int getSubnet() {
        return subnet;
    }

    public void setSubnet(int subnet) {
        this.subnet = subnet;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getForeignBBMDAddress() {
        return foreignBBMDAddress;
    }

    public void setForeignBBMDAddress(String foreignBBMDAddress) {
        this.foreignBBMDAddress = foreignBBMDAddress;
    }

    public int getForeignBBMDPort() {
        return foreignBBMDPort;
    }

    public void setForeignBBMDPort(int foreignBBMDPort) {
        this.foreignBBMDPort = foreignBBMDPort;
    }

    public int getForeignBBMDTimeToLive() {
        return foreignBBMDTimeToLive;
    }

    public void setForeignBBMDTimeToLive(int foreignBBMDTimeToLive) {
        this.foreignBBMDTimeToLive = foreignBBMDTimeToLive;
    }

    @Override
    protected void setConfigProperties(LocalDeviceConfig config) {
        // Sets the IP type before copying the fields, so the config always says it is IP whenever
        // this model fills it. The seven fields are then passed through one for one, with no range
        // or null checks.
        config.setType(LocalDeviceConfig.Type.ip);
        config.setLocalBindAddress(localBindAddress);
        config.setBroadcastAddress(broadcastAddress);
        config.setSubnet(subnet);
        config.setPort(port);
        config.setForeignBBMDAddress(foreignBBMDAddress);
        config.setForeignBBMDPort(foreignBBMDPort);
        config.setForeignBBMDTimeToLive(foreignBBMDTimeToLive);
    }

}
