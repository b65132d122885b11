/*
 * Carries the settings for a local BACnet device on an MS/TP serial link as bean properties.
 * setConfigProperties copies them onto a LocalDeviceConfig, overriding a hook declared by
 * LocalDeviceConfigModel. The setters store values as given without validation. Some fields start
 * at non-zero values, so a client that leaves them out still sends those values, not zeros.
 */
package com.tallaren.mango.rest.v2.model.bacnet;

import com.serotonin.ma.bacnet.device.LocalDeviceConfig;

public class MstpLocalDeviceConfigModel extends LocalDeviceConfigModel {

    private String commPortId;
    /**
     * These initializers are what a request gets if it omits the property: 9600 baud, one retry, a
     * max master of 127, one info frame and a usage timeout of 20. thisStation and
     * responseTimeoutMs start at 0, useRealtime at false, and the three strings at null.
     */
    private int baudRate = 9600;
    private int thisStation;
    private int retryCount = 1;
    private int maxMaster = 127;
    private int maxInfoFrames = 1;
    private int usageTimeout = 20;
    private boolean useRealtime;
    private String driverFileLocation;
    private String configProgramLocation;
    private int responseTimeoutMs;

    public String getCommPortId() {
        return commPortId;
    }

    public void setCommPortId(String commPortId) {
        this.commPortId = commPortId;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getThisStation() {
        return thisStation;
    }

    public void setThisStation(int thisStation) {
        this.thisStation = thisStation;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getMaxMaster() {
        return maxMaster;
    }

    public void setMaxMaster(int maxMaster) {
        this.maxMaster = maxMaster;
    }

    public int getMaxInfoFrames() {
        return maxInfoFrames;
    }

    public void setMaxInfoFrames(int maxInfoFrames) {
        this.maxInfoFrames = maxInfoFrames;
    }

    public int getUsageTimeout() {
        return usageTimeout;
    }

    public void setUsageTimeout(int usageTimeout) {
        this.usageTimeout = usageTimeout;
    }

    public boolean isUseRealtime() {
        return useRealtime;
    }

    public void setUseRealtime(boolean useRealtime) {
        this.useRealtime = useRealtime;
    }

    public String getDriverFileLocation() {
        return driverFileLocation;
    }

    public void setDriverFileLocation(String driverFileLocation) {
        this.driverFileLocation = driverFileLocation;
    }

    public String getConfigProgramLocation() {
        return configProgramLocation;
    }

    public void setConfigProgramLocation(String configProgramLocation) {
        this.configProgramLocation = configProgramLocation;
    }

    public int getResponseTimeoutMs() {
        return responseTimeoutMs;
    }

    public void setResponseTimeoutMs(int responseTimeoutMs) {
        this.responseTimeoutMs = responseTimeoutMs;
    }

    @Override
    protected void setConfigProperties(LocalDeviceConfig config) {
        // Sets the MS/TP type first, then copies all eleven fields exactly as held, including the
        // defaults above when nothing was set. For example, a model where only commPortId was set
        // passes that port with baudRate 9600 and thisStation 0.
        config.setType(LocalDeviceConfig.Type.mstp);
        config.setCommPortId(commPortId);
        config.setBaudRate(baudRate);
        config.setThisStation(thisStation);
        config.setRetryCount(retryCount);
        config.setMaxMaster(maxMaster);
        config.setMaxInfoFrames(maxInfoFrames);
        config.setUsageTimeout(usageTimeout);
        config.setUseRealtime(useRealtime);
        config.setDriverFileLocation(driverFileLocation);
        config.setConfigProgramLocation(configProgramLocation);
        config.setResponseTimeoutMs(responseTimeoutMs);
    }

}
