/*
 * Serves admin-only remote calls that manage BACnet local device configurations, kept as one JSON
 * list under a single system setting and edited by read-modify-write of that whole list. init
 * returns the list along with the host's IPv4 bind addresses and its free serial ports.
 * saveLocalDevice validates the submitted settings and disables every enabled BACnet data source
 * and publisher that references the config. It then stores the list and enables those same ones
 * again, so running users are stopped and started around the change. sendForeignDeviceRegistration
 * borrows the shared device from LocalDeviceFactory and always hands it back in a finally block.
 */
package com.serotonin.ma.bacnet.device;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.json.util.TypeDefinition;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.db.dao.PublisherDao;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.util.HostUtils;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.dwr.ModuleDwr;
import com.serotonin.m2m2.web.dwr.util.DwrPermission;
import com.serotonin.ma.bacnet.BACnetDataSourceVO;
import com.serotonin.ma.bacnet.pub.BACnetPublisherVO;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalDeviceDwr extends ModuleDwr {

    private static final Log LOG = LogFactory.getLog(LocalDeviceDwr.class);
    /**
     * Setting key that holds the entire list; getLocalDevices and saveLocalDevices are the only
     * readers and writers shown.
     */
    private static final String localDeviceListKey = "bacnet.localDeviceList";

    @DwrPermission(admin = true)
    public ProcessResult init() {
        ProcessResult result = new ProcessResult();
        // The device list is added first, so it is returned even when the interface or serial port
        // lookups below fail.
        result.addData("devices", getLocalDevices());

        // Local bind addresses.
        try {
            List<Map<String, String>> ifaces = new ArrayList<>();
            for (final HostUtils.NICInfo ni : HostUtils.getLocalInet4Addresses(false)) {
                final Map<String, String> map = new HashMap<>();
                map.put("value", ni.getInetAddress().getHostAddress());
                map.put("label", ni.getInetAddress().getHostAddress() + " (" + ni.getInterfaceName() + ")");
                ifaces.add(map);
            }
            result.addData("localBindAddresses", ifaces);
        } catch (SocketException e) {
            // Just log. Search for local bind addresses will just be unavailable.
            LOG.warn("", e);
        }

        // Serial communication ports.
        try {
            // Catches every exception, not only checked ones, so a host without serial support
            // still gets a usable init result.
            result.addData("commPorts", Common.serialPortManager.getFreeCommPorts());
        } catch (Exception e) {
            // Serial ports are just unavailable; log it.
            LOG.warn("", e);
        }
        return result;
    }

    //
    //
    // Config access methods.
    //
    public static List<LocalDeviceConfig> getLocalDevices() {
        // The TypeDefinition makes the JSON reader build a List whose elements are
        // LocalDeviceConfig; the cast is unchecked.
        final List<LocalDeviceConfig> list = (List<LocalDeviceConfig>) SystemSettingsDao.instance
                .getJsonObject(localDeviceListKey, new TypeDefinition(List.class, LocalDeviceConfig.class));
        // When nothing is stored yet, an empty mutable list is returned so callers can add to it
        // and save it.
        if (list == null)
            return new ArrayList<>();
        return list;
    }

    /**
     * Replaces the whole stored list, so callers must pass every config, not only the changed one.
     */
    public static void saveLocalDevices(List<LocalDeviceConfig> configs) {
        SystemSettingsDao.instance.setJsonObjectValue(localDeviceListKey, configs);
    }

    @DwrPermission(admin = true)
    public LocalDeviceConfig getLocalDeviceNotNull(String id) {
        LocalDeviceConfig c = getLocalDevice(id);
        if (c == null) {
            c = new LocalDeviceConfig();
            c.setDeviceName(SystemSettingsDao.instance.getValue("instanceDescription"));
        }
        return c;
    }

    /**
     * Linear scan that returns the first config with an equal id, or null when none matches.
     */
    public static LocalDeviceConfig getLocalDevice(String id) {
        for (LocalDeviceConfig c : getLocalDevices())
            if (c.getId().equals(id))
                return c;
        return null;
    }

    /**
     * Upsert by id: the first match is replaced in place and keeps its position, otherwise the
     * config is appended; the full list is then saved.
     */
    public static void mergeLocalDevice(LocalDeviceConfig c) {
        List<LocalDeviceConfig> list = getLocalDevices();
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            LocalDeviceConfig c2 = list.get(i);
            if (c2.getId().equals(c.getId())) {
                list.set(i, c);
                found = true;
                break;
            }
        }
        if (!found)
            list.add(c);
        saveLocalDevices(list);
    }

    //
    //
    // Managing methods.
    //
    @DwrPermission(admin = true)
    public ProcessResult saveLocalDevice(String id, int deviceId, String deviceName, String type, String localBindAddress, String broadcastAddress, int subnet, int port, String commPortId, int baudRate,
                                         int thisStation, int retryCount, int localNetworkNumber, int timeout, int segTimeout, int segWindow, int retries, int maxMaster, int maxInfoFrames, int usageTimeout,
                                         boolean useRealtime, int responseTimeoutMs, String driverFileLocation, String configProgramLocation, String foreignBBMDAddress, int foreignBBMDPort,
                                         int foreignBBMDTimeToLive) {
        // An id that matches no stored config creates a new config with a random UUID. Type is set
        // only at that point, so this call cannot change the type of an existing config; every
        // other field is overwritten from the arguments.
        ProcessResult response = new ProcessResult();

        List<LocalDeviceConfig> configs = getLocalDevices();
        LocalDeviceConfig config = null;

        for (LocalDeviceConfig c : configs) {
            if (c.getId().equals(id)) {
                config = c;
                break;
            }
        }

        if (config == null) {
            // It's a new config.
            config = new LocalDeviceConfig();
            // The new config joins the list at once, but the list is saved only if validation
            // passes, so an invalid new config is never stored.
            configs.add(config);
            config.setId(UUID.randomUUID().toString());
            // Enum valueOf throws IllegalArgumentException for a name that is not a constant, and
            // NullPointerException for null.
            config.setType(LocalDeviceConfig.Type.valueOf(type));
        }

        config.setLocalBindAddress(localBindAddress);
        config.setBroadcastAddress(broadcastAddress);
        config.setSubnet(subnet);
        config.setPort(port);
        config.setForeignBBMDAddress(foreignBBMDAddress);
        config.setForeignBBMDPort(foreignBBMDPort);
        config.setForeignBBMDTimeToLive(foreignBBMDTimeToLive);
        config.setCommPortId(commPortId);
        config.setBaudRate(baudRate);
        config.setThisStation(thisStation);
        config.setRetryCount(retryCount);
        config.setDeviceId(deviceId);
        config.setDeviceName(deviceName);
        config.setLocalNetworkNumber(localNetworkNumber);
        config.setTimeout(timeout);
        config.setSegTimeout(segTimeout);
        config.setSegWindow(segWindow);
        config.setRetries(retries);
        config.setMaxMaster(maxMaster);
        config.setMaxInfoFrames(maxInfoFrames);
        config.setUsageTimeout(usageTimeout);
        config.setUseRealtime(useRealtime);
        config.setDriverFileLocation(driverFileLocation);
        config.setConfigProgramLocation(configProgramLocation);
        config.setResponseTimeoutMs(responseTimeoutMs);

        // Any message at all in the response blocks the save and the restart of users below.
        config.validate(response, getLocalDevices());
        // Only data sources that were enabled are disabled and recorded; already disabled ones are
        // left alone and stay disabled.
        if (!response.getHasMessages()) {
            // Check if there are any data sources using this local config and update them.
            List<DataSourceVO<?>> dataSources = new ArrayList<>();
            for (DataSourceVO<?> ds : DataSourceDao.getInstance().getAll()) {
                if (ds instanceof BACnetDataSourceVO) {
                    BACnetDataSourceVO<?> bds = (BACnetDataSourceVO<?>) ds;
                    if (config.getId().equals(bds.getLocalDeviceConfig())) {
                        if (bds.isEnabled()) {
                            ds.setEnabled(false);
                            Common.runtimeManager.saveDataSource(ds);
                            dataSources.add(ds);
                        }
                    }
                }
            }

            // Check if there are any publishers using this local config and update them.
            List<PublisherVO<?>> publishers = new ArrayList<>();
            // Same disable-and-record pass for BACnet publishers that reference this config id.
            for (PublisherVO<?> pb : PublisherDao.getInstance().getPublishers()) {
                if (pb instanceof BACnetPublisherVO) {
                    BACnetPublisherVO bpb = (BACnetPublisherVO) pb;
                    if (config.getId().equals(bpb.getLocalDeviceConfig())) {
                        if (bpb.isEnabled()) {
                            pb.setEnabled(false);
                            Common.runtimeManager.savePublisher(pb);
                            publishers.add(pb);
                        }
                    }
                }
            }

            // The save must sit between the disable and re-enable passes, so users start again
            // only after the new settings are stored.
            saveLocalDevices(configs);

            // Only the data sources and publishers this call disabled are enabled again.
            for (DataSourceVO<?> ds : dataSources) {
                ds.setEnabled(true);
                Common.runtimeManager.saveDataSource(ds);
            }

            for (PublisherVO<?> pb : publishers) {
                pb.setEnabled(true);
                Common.runtimeManager.savePublisher(pb);
            }

            response.addData("device", config);
            // The returned list is read back from the setting after the save.
            response.addData("devices", getLocalDevices());
        }

        return response;
    }

    @DwrPermission(admin = true)
    public ProcessResult deleteLocalDevice(String id) {
        // Removes only the first entry with the given id and saves the list; data sources and
        // publishers that still reference that id are not touched.
        ProcessResult result = new ProcessResult();

        List<LocalDeviceConfig> configs = getLocalDevices();
        boolean found = false;

        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).getId().equals(id)) {
                configs.remove(i);
                found = true;
                break;
            }
        }

        // For an unknown id nothing is saved and only a generic message is returned.
        if (found) {
            saveLocalDevices(configs);
            result.addData("devices", getLocalDevices());
        } else {
            // Shouldn't happen; report the id that wasn't found.
            result.addGenericMessage("common.default",
                    "This is bad; the device to delete wasn't found. Weird. " + id);
        }

        return result;
    }

    @DwrPermission(admin = true)
    public ProcessResult sendForeignDeviceRegistration(String id, String host, int port, int timeToLive) {
        // The device comes from the stored config, while the BBMD host, port and time to live come
        // from the arguments. A null listener is passed to both get and release so the factory's
        // reference count stays balanced.
        ProcessResult pr = new ProcessResult();

        LocalDeviceConfig ldc = getLocalDevice(id);
        if (ldc != null) {
            LocalDevice ld = null;
            try {
                ld = LocalDeviceFactory.getLocalDevice(ldc, null);
                // Non-IP networks cannot register as a foreign device; the early return still runs
                // the finally release.
                if (!(ld.getNetwork() instanceof IpNetwork)) {
                    pr.addContextualMessage("foreignDeviceRegistrationStatus", "mod.bacnet.tools.mustBeIp");
                    return pr;
                }

                IpNetwork network = (IpNetwork) ld.getNetwork();
                try {
                    // InetSocketAddress throws IllegalArgumentException for a port outside 0 to
                    // 65535, which the first catch reports with the host and port.
                    network.registerAsForeignDevice(new InetSocketAddress(host, port), timeToLive);
                } catch (IllegalArgumentException e) {
                    pr.addContextualMessage("foreignDeviceRegistrationStatus", "mod.bacnet.tools.illegalArgument", host, port);
                } catch (BACnetException e) {
                    pr.addContextualMessage("foreignDeviceRegistrationStatus", "mod.bacnet.tools.bacnetException", e.getMessage());
                }
            } catch (Exception e) {
                // Covers failures to create or initialize the device, plus any other runtime error
                // thrown during registration.
                pr.addContextualMessage("foreignDeviceRegistrationStatus", "mod.bacnet.tools.exceptionGettingDevice", e.getMessage());
            }
            finally {
                // ld is null only when getLocalDevice threw, in which case no reference was taken
                // and none must be released.
                if (ld != null) {
                    try {
                        LocalDeviceFactory.releaseLocalDevice(ld, null);
                    } catch (Exception e) {
                        pr.addContextualMessage("foreignDeviceRegistrationStatus", "mod.bacnet.tools.exceptionReleasingDevice", e.getMessage());
                    }
                }
            }
        } else {
            // No stored config has this id, so the user is told to save the device first.
            pr.addContextualMessage("foreignDeviceRegistrationStatus", "mod.bacnet.tools.saveFirst");
        }

        return pr;
    }
}
