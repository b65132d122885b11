/*
 * Admin-only endpoint that makes the proxy reload its settings, provided the manager reports that
 * a proxy exists.
 */
package com.tallaren.mango.cloudConnect.rest;

import com.tallaren.mango.cloudConnect.CloudConnectManager;
import com.tallaren.mango.cloudConnect.CloudConnectRuntimeManager;
import com.tallaren.mango.cloudConnect.proxy.CloudConnectProxy;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api("Cloud Connect proxy")
@RestController
@RequestMapping("/v2/cloud-connect/proxy")
@PreAuthorize("isAdmin()")
public class CloudConnectProxyRestController {
    private CloudConnectManager manager = CloudConnectRuntimeManager.manager().orElse(null);

    @ApiOperation("Reload the proxy settings")
    @RequestMapping(method = RequestMethod.POST, value = "/reload")
    public void reload() {
        // If the proxy was not set up, a plain RuntimeException is thrown instead of a
        // translatable one.
        CloudConnectProxy proxy = manager.getProxy().orElseThrow(() -> new RuntimeException("Proxy not enabled at boot"));
        proxy.reloadSettings();
    }

}
