/*
 * Carries the settings of a BACnet local device in REST requests and turns them into a
 * LocalDeviceConfig. Jackson picks the IP or MS/TP subclass from the "type" property.
 * toLocalDeviceConfig copies the shared fields and then lets the subclass add its own, and
 * validate checks the resulting configuration.
 */
package com.tallaren.mango.rest.v2.model.bacnet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.ma.bacnet.device.LocalDeviceConfig;

import java.util.ArrayList;

/**
 * REST face of a local device configuration (LocalDeviceConfig): the settings that both network types share.
 * The "type" property selects the IP or MS/TP settings, named as LocalDeviceConfig.Type names them.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    // Clients put "ip" or "mstp" in "type", as in the test's request config {"type": "ip", ...}. A
    // round trip through RestConfiguration.MAPPER keeps the subclass and its own fields.
    @JsonSubTypes.Type(value = IpLocalDeviceConfigModel.class, name = "ip"),
    @JsonSubTypes.Type(value = MstpLocalDeviceConfigModel.class, name = "mstp")
})
public abstract class LocalDeviceConfigModel {

    private String id;
    private int deviceId;
    private String deviceName;
    private int localNetworkNumber;
    // Defaults for a request that leaves these fields out. The test's MS/TP request sets only type
    // and commPortId, so it gets these four values.
    private int timeout = 6000;
    private int segTimeout = 5000;
    private int segWindow = 5;
    private int retries = 2;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getLocalNetworkNumber() {
        return localNetworkNumber;
    }

    public void setLocalNetworkNumber(int localNetworkNumber) {
        this.localNetworkNumber = localNetworkNumber;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getSegTimeout() {
        return segTimeout;
    }

    public void setSegTimeout(int segTimeout) {
        this.segTimeout = segTimeout;
    }

    public int getSegWindow() {
        return segWindow;
    }

    public void setSegWindow(int segWindow) {
        this.segWindow = segWindow;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    /** The type's own settings. */
    protected abstract void setConfigProperties(LocalDeviceConfig config);

    public LocalDeviceConfig toLocalDeviceConfig() {
        LocalDeviceConfig config = new LocalDeviceConfig();
        config.setId(id);
        config.setDeviceId(deviceId);
        config.setDeviceName(deviceName);
        config.setLocalNetworkNumber(localNetworkNumber);
        config.setTimeout(timeout);
        config.setSegTimeout(segTimeout);
        config.setSegWindow(segWindow);
        config.setRetries(retries);
        // Subclass settings are applied last, so a subclass that writes a shared field overrides
        // the copy made above.
        setConfigProperties(config);
        return config;
    }

    /** Checks the settings on their own: a request's device is not one of the stored configurations. */
    public void validate(ProcessResult response) {
        // The empty list stands in for the stored configurations, so the request's device is
        // compared with none of them; any errors go into response.
        toLocalDeviceConfig().validate(response, new ArrayList<>());
    }
}
