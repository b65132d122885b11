package com.serotonin.ma.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.event.DeviceEventAdapter;
import com.serotonin.bacnet4j.npdu.NetworkUtils;
import com.serotonin.bacnet4j.service.unconfirmed.WhoIsRequest;
import com.serotonin.bacnet4j.util.DiscoveryUtils;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.web.dwr.beans.TestingUtility;
import com.serotonin.ma.bacnet.device.LocalDeviceConfig;
import com.serotonin.ma.bacnet.device.LocalDeviceDwr;
import com.serotonin.ma.bacnet.device.LocalDeviceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Who-Is scan on the local device of a configuration, kept on the user as a testing utility: every device that
 * answers with an I-Am is listed, with its name and description read from it. The local device stays in use
 * (object lists are read through it) until the scan is cancelled.
 */
public class BACnetDiscovery extends DeviceEventAdapter implements TestingUtility {
    private static final Log LOG = LogFactory.getLog(BACnetDiscovery.class);

    private final LocalDevice localDevice;
    private final List<BACnetDeviceBean> devices = new ArrayList<>();
    private boolean cancelled;

    public BACnetDiscovery(Translations translations, String localDeviceConfigId) throws Exception {
        LocalDeviceConfig config = LocalDeviceDwr.getLocalDevice(localDeviceConfigId);
        if (config == null)
            throw new Exception(new TranslatableMessage("mod.bacnet.configNotFound").translate(translations));
        localDevice = LocalDeviceFactory.getLocalDevice(config, this);
        localDevice.sendGlobalBroadcast(new WhoIsRequest());
    }

    public LocalDevice getLocalDevice() {
        return localDevice;
    }

    @Override
    public void iAmReceived(RemoteDevice d) {
        try {
            DiscoveryUtils.getExtendedDeviceInformation(localDevice, d);
        } catch (Exception e) {
            LOG.warn("Could not read the device information of " + d, e);
        }
        BACnetDeviceBean bean = new BACnetDeviceBean();
        bean.setInstanceNumber(d.getInstanceNumber());
        bean.setName(d.getName());
        bean.setNetworkNumber(d.getAddress().getNetworkNumber().intValue());
        bean.setMac(NetworkUtils.toString(d.getAddress().getMacAddress()));
        bean.setDescription(getDeviceDescription(d));
        synchronized (devices) {
            devices.removeIf(b -> b.getInstanceNumber() == bean.getInstanceNumber());
            devices.add(bean);
        }
    }

    /** The devices found so far. */
    public void addUpdateInfo(Map<String, Object> result) {
        synchronized (devices) {
            result.put("devices", new ArrayList<>(devices));
        }
    }

    @Override
    public synchronized void cancel() {
        if (!cancelled) {
            cancelled = true;
            LocalDeviceFactory.releaseLocalDevice(localDevice, this);
        }
    }

    /** The vendor and model of a device, as far as they were read from it, else its address. */
    public static String getDeviceDescription(RemoteDevice d) {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[] { d.getVendorName(), d.getModelName() })
            if (s != null)
                sb.append(sb.length() == 0 ? "" : ", ").append(s);
        return sb.length() == 0 ? NetworkUtils.toString(d.getAddress().getMacAddress()) : sb.toString();
    }
}
