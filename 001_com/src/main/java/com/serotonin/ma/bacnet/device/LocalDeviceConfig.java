/*
 * Holds the settings for one BACnet local device on either an IP or an MS/TP serial network, as
 * JSON-mapped fields, and builds a bacnet4j LocalDevice from them. The type field chooses which
 * group of fields matters. createNetworkIdentifier, getDescription, createLocalDevice and validate
 * all branch on it the same way. Because createLocalDevice performs no range checks of its own,
 * validate is meant to run first. The network identifier, built from the port and bind address or
 * from the comm port, is what validate compares so that two configs cannot share one network.
 */
package com.serotonin.ma.bacnet.device;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.npdu.Network;
import com.serotonin.bacnet4j.npdu.NetworkIdentifier;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkIdentifier;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkUtils;
import com.serotonin.bacnet4j.npdu.mstp.MasterNode;
import com.serotonin.bacnet4j.npdu.mstp.MstpNetwork;
import com.serotonin.bacnet4j.npdu.mstp.MstpNetworkIdentifier;
import com.serotonin.bacnet4j.npdu.mstp.RealtimeMasterNode;
import com.serotonin.bacnet4j.transport.DefaultTransport;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.util.IpAddressUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LocalDeviceConfig {
    /**
     * When type is null, createNetworkIdentifier and createLocalDevice return null, getDescription
     * returns a placeholder message, and validate flags the type field.
     */
    public static enum Type {
        ip, mstp
    }

    /**
     * Key for finding this config among the stored ones; validate skips configs with an equal id
     * when it looks for clashes.
     */
    @JsonProperty
    private String id;
    @JsonProperty
    private Type type;
    @JsonProperty
    private String localBindAddress;
    /**
     * Used with subnet only when the IP network is built.
     */
    @JsonProperty
    private String broadcastAddress;
    @JsonProperty
    private int subnet;
    @JsonProperty
    private int port;
    /**
     * Optional: only when it is non-empty does validate check that it resolves with
     * foreignBBMDPort and that the time to live is at least 15.
     */
    @JsonProperty
    private String foreignBBMDAddress;
    /**
     * Same value as the constructor's port default, 0xBAC0.
     */
    @JsonProperty
    private int foreignBBMDPort = 47808;
    @JsonProperty
    private int foreignBBMDTimeToLive = 300;

    /**
     * For MS/TP this serial port name is the whole network identifier, so two MS/TP configs on one
     * port clash.
     */
    @JsonProperty
    private String commPortId;
    @JsonProperty
    private int baudRate = 9600;

    /**
     * MS/TP station address: validate keeps it in 0..127, and it is cast to byte when the master
     * node is built.
     */
    @JsonProperty
    private int thisStation;
    @JsonProperty
    private int retryCount = 1;
    @JsonProperty
    private int maxMaster = 127;
    @JsonProperty
    private int maxInfoFrames = 1;
    @JsonProperty
    private int usageTimeout = 20;
    /**
     * When set, a RealtimeMasterNode is built from the driver file and config program below
     * instead of a MasterNode over a serial port wrapper; validate checks those files only in this
     * case.
     */
    @JsonProperty
    private boolean useRealtime;
    @JsonProperty
    private String driverFileLocation = Common.MA_HOME + "/overrides/mstp.ko";
    @JsonProperty
    private String configProgramLocation = Common.MA_HOME + "/overrides/mstp-config.o";
    @JsonProperty
    private int responseTimeoutMs = 1000;

    /**
     * Instance number of the device object; validate accepts it only if an ObjectIdentifier of
     * type device can be built from it.
     */
    @JsonProperty
    private int deviceId;
    /**
     * Given no default, so it stays null unless set or imported before createLocalDevice writes it
     * as the object name.
     */
    @JsonProperty
    private String deviceName;
    @JsonProperty
    private int localNetworkNumber;
    /**
     * Transport settings shared by both network types; their defaults are set in the constructor.
     */
    @JsonProperty
    private int timeout;
    @JsonProperty
    private int segTimeout;
    @JsonProperty
    private int segWindow;
    @JsonProperty
    private int retries;

    public LocalDeviceConfig() {
        // Set up the defaults
        List<InterfaceAddress> inetAddrs = IpNetworkUtils.getLocalInterfaceAddresses();
        if (inetAddrs.isEmpty())
            // No interfaces. Failover.
            localBindAddress = "0.0.0.0";
        else
            localBindAddress = inetAddrs.get(0).getAddress().getHostAddress();

        broadcastAddress = "255.255.255.255";
        subnet = 24;
        // 0xBAC0 is 47808, matching the foreignBBMDPort default.
        port = 0xBAC0;

        timeout = 6000;
        segTimeout = 5000;
        segWindow = 5;
        retries = 2;
    }

    public NetworkIdentifier createNetworkIdentifier() {
        if (type == Type.ip)
            return new IpNetworkIdentifier(port, localBindAddress);
        if (type == Type.mstp)
            return new MstpNetworkIdentifier(commPortId);
        return null;
    }

    public TranslatableMessage getDescription() {
        if (type == Type.ip)
            return new TranslatableMessage("mod.bacnetIp.cdesc", port, localBindAddress);
        if (type == Type.mstp)
            return new TranslatableMessage("mod.bacnetMstp.cdesc", commPortId);
        return new TranslatableMessage("common.noMessage");
    }

    /**
     * Builds the network for the chosen type, wraps it in a DefaultTransport set from the four
     * transport fields, then creates the LocalDevice and writes its name, vendor and model
     * properties. Returns null without building anything when type is null. No initialize call is
     * made here.
     */
    public LocalDevice createLocalDevice() {
        Network network;
        if (type == Type.ip) {
            network = new IpNetworkBuilder().withLocalBindAddress(localBindAddress)
                    .withBroadcast(broadcastAddress, subnet).withPort(port).withLocalNetworkNumber(localNetworkNumber)
                    .build();
        } else if (type == Type.mstp) {
            MasterNode node;
            if (useRealtime) {
                File driver = new File(driverFileLocation);
                File configProgram = new File(configProgramLocation);
                // The cast to byte cannot wrap because validate limits thisStation to 0..127.
                node = new RealtimeMasterNode(commPortId, driver, configProgram, (byte) thisStation, retryCount,
                        baudRate, responseTimeoutMs);
            } else {
                MangoSerialPortWrapper wrapper = new MangoSerialPortWrapper(
                        "Mango BACnet Local Device Source " + id, commPortId, baudRate);
                node = new MasterNode(wrapper, (byte) thisStation, retryCount);
            }
            // These token-passing limits apply to both node kinds, so they are set after the
            // branch.
            node.setMaxInfoFrames(maxInfoFrames);
            node.setMaxMaster(maxMaster);
            node.setUsageTimeout(usageTimeout);

            network = new MstpNetwork(node, localNetworkNumber);
        } else
            return null;

        Transport transport = new DefaultTransport(network);
        transport.setTimeout(timeout);
        transport.setSegTimeout(segTimeout);
        transport.setSegWindow(segWindow);
        transport.setRetries(retries);

        // The name, vendor and model properties are written after construction through
        // writePropertyInternal on the device object.
        LocalDevice localDevice = new LocalDevice(deviceId, transport);
        localDevice.getDeviceObject().writePropertyInternal(PropertyIdentifier.objectName,
                new CharacterString(deviceName));
        localDevice.getDeviceObject().writePropertyInternal(PropertyIdentifier.vendorName,
                new CharacterString("ExampleVendor"));
        localDevice.getDeviceObject().writePropertyInternal(PropertyIdentifier.modelName,
                new CharacterString("Mango Automation"));

        return localDevice;
    }

    public String getLocalBindAddress() {
        return localBindAddress;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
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

    public void setDriverFileLocation(String driverLocation) {
        this.driverFileLocation = driverLocation;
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

    /**
     * Adds one contextual message per bad field instead of stopping at the first, and
     * DeviceEmportDef treats any message as failure. It checks the fields for the chosen type,
     * then the shared device and transport fields, then the network identity against the configs
     * list.
     */
    public void validate(ProcessResult response, List<LocalDeviceConfig> configs) {
        if (type == Type.ip) {
            try {
                IpAddressUtils.toIpAddress(localBindAddress);
            } catch (IllegalArgumentException e) {
                response.addContextualMessage("localBindAddress", "common.default", e.getMessage());
            }

            try {
                IpAddressUtils.toIpAddress(broadcastAddress);
            } catch (IllegalArgumentException e) {
                response.addContextualMessage("broadcastAddress", "common.default", e.getMessage());
            }

            // The exception text decides which field is blamed; for example, port 70000 makes the
            // constructor throw a message starting with "port", so the port field is marked, and
            // the range check below adds its own message too.
            try {
                new InetSocketAddress(broadcastAddress, port);
            } catch (IllegalArgumentException e) {
                if (e.getMessage().startsWith("port"))
                    response.addContextualMessage("port", "validate.illegalValue");
                else
                    response.addContextualMessage("broadcastAddress", "validate.illegalValue");
            }

            // Subnet is a prefix length, so 0..32 are accepted and 24 is the default.
            if (subnet < 0 || subnet > 32)
                response.addContextualMessage("subnet", "validate.invalidValue");

            if (port < 0 || port > 65535)
                response.addContextualMessage("port", "validate.illegalValue");

            if (foreignBBMDPort < 0 || foreignBBMDPort > 65535)
                response.addContextualMessage("foreignBBMDPort", "validate.illegalValue");

            if (!StringUtils.isEmpty(foreignBBMDAddress)) {
                try {
                    new InetSocketAddress(foreignBBMDAddress, foreignBBMDPort);
                } catch (IllegalArgumentException | SecurityException e) {
                    response.addContextualMessage("foreignBBMDAddress", "common.default", e.getMessage());
                }

                // The minimum of 15 applies only when a foreign BBMD address is given; the default
                // is 300.
                if (foreignBBMDTimeToLive < 15)
                    response.addContextualMessage("foreignBBMDTimeToLive", "validate.greaterThanOrEqualTo", 15);
            }
        } else if (type == Type.mstp) {
            if (StringUtils.isBlank(commPortId))
                response.addContextualMessage("commPortId", "validate.required");

            if (baudRate <= 0)
                response.addContextualMessage("baudRate", "validate.invalidValue");

            if (thisStation < 0 || thisStation > 127)
                response.addContextualMessage("thisStation", "validate.invalidValue");

            if (retryCount <= 0)
                response.addContextualMessage("retryCount", "validate.invalidValue");

            if (maxMaster < 0 || maxMaster > 127)
                response.addContextualMessage("maxMaster", "validate.invalidValue");

            if (maxInfoFrames < 1)
                response.addContextualMessage("maxInfoFrames", "validate.invalidValue");

            // The accepted range is 20..100 inclusive, and the default of 20 is its lowest value.
            if (usageTimeout < 20 || usageTimeout > 100)
                response.addContextualMessage("usageTimeout", "validate.between", 20, 100);

            // The driver and config program must be existing regular files; a directory at either
            // path fails.
            if (useRealtime) {
                File driver = new File(driverFileLocation);
                if (!driver.exists() || !driver.isFile())
                    response.addContextualMessage("driverFileLocation", "validate.invalidValue");

                File program = new File(configProgramLocation);
                if (!program.exists() || !program.isFile())
                    response.addContextualMessage("configProgramLocation", "validate.invalidValue");

                if (responseTimeoutMs < 1)
                    response.addContextualMessage("responseTimeoutMs", "validate.invalidValue");
            }
        } else
            response.addContextualMessage("type", "validate.invalidValue");

        // The ObjectIdentifier constructor is used as the range check: an IllegalArgumentException
        // from it marks deviceId.
        try {
            new ObjectIdentifier(ObjectType.device, deviceId);
        } catch (IllegalArgumentException e) {
            response.addContextualMessage("deviceId", "validate.illegalValue");
        }

        // Accepted values are 0..65534 inclusive.
        if (localNetworkNumber < 0 || localNetworkNumber > 65534)
            response.addContextualMessage("localNetworkNumber", "validate.illegalValue");

        if (timeout < 0)
            response.addContextualMessage("timeout", "validate.cannotBeNegative");

        if (segTimeout < 0)
            response.addContextualMessage("segTimeout", "validate.cannotBeNegative");

        // segWindow must be at least 1, while the other transport values may be zero.
        if (segWindow < 1)
            response.addContextualMessage("segWindow", "validate.greaterThanZero");

        if (retries < 0)
            response.addContextualMessage("retries", "validate.cannotBeNegative");

        // Ensure that the network identity is not already in use.
        NetworkIdentifier ni = createNetworkIdentifier();
        // Stops at the first clash, so only one networkMatch message is added and it is attached
        // to the type field; a config with the same id is the one being edited and is skipped.
        for (LocalDeviceConfig that : configs) {
            if (!that.getId().equals(id) && that.createNetworkIdentifier().equals(ni)) {
                response.addContextualMessage("type", "mod.bacnet.networkMatch");
                break;
            }
        }
    }
}
