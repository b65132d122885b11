/*
 * Serves one admin-only POST endpoint that reads or writes properties of remote BACnet devices.
 * The request is validated, and a local device is taken from LocalDeviceFactory for its
 * configuration. The request's class picks the branch: a read gathers every value into the
 * response through a callback, and a write sends each property in turn and waits for the reply.
 * The device is released in finally, and failures become a BACnetDeviceException.
 */
package com.tallaren.mango.rest.v2.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.util.RequestUtils;
import com.serotonin.ma.bacnet.device.LocalDeviceFactory;
import com.tallaren.mango.rest.v2.model.bacnet.AbstractBACnetRequestModel;
import com.tallaren.mango.rest.v2.model.bacnet.AbstractBACnetResponseModel;
import com.tallaren.mango.rest.v2.model.bacnet.BACnetDeviceException;
import com.tallaren.mango.rest.v2.model.bacnet.BACnetReadPropertiesRequest;
import com.tallaren.mango.rest.v2.model.bacnet.BACnetReadPropertiesResponse;
import com.tallaren.mango.rest.v2.model.bacnet.BACnetWritePropertiesRequest;
import com.tallaren.mango.rest.v2.model.bacnet.BACnetWritePropertiesResponse;
import com.tallaren.mango.rest.v2.model.bacnet.DeviceObjectsPropertiesValues;
import com.tallaren.mango.rest.v2.model.bacnet.DeviceObjectsPropertiesValues.ObjectPropertiesValues;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Reads or writes properties of remote BACnet devices through the local device of the request's configuration
 * (shared with the data sources and publishers on the same network, else made for the request).
 */
@Api(value = "BACnet properties", description = "Read and write properties of BACnet devices")
@RestController
@RequestMapping("/v2/bacnet")
public class BACnetPropertiesRestController {

    @ApiOperation(value = "Read or write BACnet properties")
    @PreAuthorize("isAdmin()")
    @RequestMapping(method = RequestMethod.POST, value = "/properties")
    public AbstractBACnetResponseModel properties(@RequestBody AbstractBACnetRequestModel request) {
        // Runs before any device is opened; the test's invalid MS/TP request gets
        // validationMessages back.
        request.validate();
        LocalDevice localDevice;
        try {
            localDevice = LocalDeviceFactory.getLocalDevice(request.getConfig().toLocalDeviceConfig(), null);
        } catch (Exception e) {
            // This step sits outside the second try, so a failure here releases nothing.
            throw new BACnetDeviceException(e);
        }
        try {
            if (request instanceof BACnetReadPropertiesRequest) {
                BACnetReadPropertiesResponse response = new BACnetReadPropertiesResponse();
                RequestUtils.readProperties(localDevice,
                        ((BACnetReadPropertiesRequest) request).getDeviceObjectPropertyReferences(),
                        (progress, deviceId, oid, pid, pin, value) -> {
                            response.update(deviceId, oid, pid, pin, value);
                            return false;
                        });
                return response;
            }
            for (DeviceObjectsPropertiesValues device : ((BACnetWritePropertiesRequest) request).getDevices()) {
                // Writes go device by device and property by property, and get() waits for each
                // reply. The first failed write stops the rest and surfaces as a
                // BACnetDeviceException, after earlier writes have already taken effect.
                RemoteDevice rd = localDevice.getRemoteDeviceBlocking(device.getRemoteDeviceNumber());
                for (ObjectPropertiesValues object : device.getObjects())
                    for (PropertyValue pv : object.getProperties())
                        localDevice.send(rd, new WritePropertyRequest(object.getOid(), pv.getPropertyIdentifier(),
                                pv.getPropertyArrayIndex(), pv.getValue(), pv.getPriority())).get();
            }
            BACnetWritePropertiesResponse response = new BACnetWritePropertiesResponse();
            // Reached only when every write was answered.
            response.setSuccess(true);
            return response;
        } catch (Exception e) {
            throw new BACnetDeviceException(e);
        } finally {
            // Runs after either branch and after a failure, so each successful getLocalDevice
            // above is matched by exactly one release.
            LocalDeviceFactory.releaseLocalDevice(localDevice, null);
        }
    }
}
