/*
 * Admin-only REST endpoints that control the Cloud Connect client and its key files. The lifecycle
 * endpoints (start, stop, restart, reload, started) ask the runtime manager for the client and
 * report its start state. When no client exists, they answer STOPPED instead of creating one; only
 * start goes through the manager to start it. The key endpoints read and change the private key,
 * known hosts and authorized-key entry through the manager's client settings, and each change
 * returns the updated list or entry.
 */
package com.tallaren.mango.cloudConnect.rest;

import com.tallaren.mango.cloudConnect.CloudConnectManager;
import com.tallaren.mango.cloudConnect.CloudConnectRuntimeManager;
import com.tallaren.mango.cloudConnect.StartState;
import com.tallaren.mango.cloudConnect.client.ClientConnectionStatus;
import com.tallaren.mango.cloudConnect.client.CloudConnectClient;
import com.tallaren.mango.cloudConnect.ssh.KnownHostsEntry;
import com.tallaren.mango.util.exception.TranslatableIllegalStateException;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Optional;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api("Cloud Connect client")
@RestController
@RequestMapping("/v2/cloud-connect/client")
@PreAuthorize("isAdmin()")
public class CloudConnectClientRestController {
    /**
     * Looked up once when the controller is created, and null if the runtime manager reports none.
     * The handlers use it without a check.
     */
    private CloudConnectManager manager = CloudConnectRuntimeManager.manager().orElse(null);

    @ApiOperation("Start the client")
    @RequestMapping(method = RequestMethod.POST, value = "/start")
    public StartState start() {
        // Start is the only lifecycle endpoint that goes through the manager rather than an
        // existing client, so it works when no client exists yet.
        return manager.startClient().getStartState();
    }

    @ApiOperation("Stop the client")
    @RequestMapping(method = RequestMethod.POST, value = "/stop")
    public StartState stop() {
        // Stop, restart, reload and started all follow this pattern: act on the client if there is
        // one and return its state afterwards, or return STOPPED.
        Optional<CloudConnectClient> optionalClient = manager.getClient();
        if(optionalClient.isPresent()) {
            CloudConnectClient client = optionalClient.get();
            client.stop();
            return client.getStartState();
        }else {
            return StartState.STOPPED;
        }
    }

    @ApiOperation("Restart the client")
    @RequestMapping(method = RequestMethod.POST, value = "/restart")
    public StartState restart() {
        Optional<CloudConnectClient> optionalClient = manager.getClient();
        if(optionalClient.isPresent()) {
            CloudConnectClient client = optionalClient.get();
            client.restart();
            return client.getStartState();
        }else {
            return StartState.STOPPED;
        }
    }

    @ApiOperation("Reload the client settings")
    @RequestMapping(method = RequestMethod.POST, value = "/reload")
    public StartState reload() {
        Optional<CloudConnectClient> optionalClient = manager.getClient();
        if(optionalClient.isPresent()) {
            CloudConnectClient client = optionalClient.get();
            client.reloadSettings();
            return client.getStartState();
        }else {
            return StartState.STOPPED;
        }
    }

    @ApiOperation("Retrieve if the client is started/running")
    @RequestMapping(method = RequestMethod.GET, value = "/started")
    public StartState isStarted() {
        Optional<CloudConnectClient> optionalClient = manager.getClient();
        if(optionalClient.isPresent()) {
            CloudConnectClient client = optionalClient.get();
            return client.getStartState();
        }else {
            return StartState.STOPPED;
        }
    }

    @ApiOperation(value = "Generates a new key pair and saves to the disk, overwriting the old files", notes = "Returns the newly generated public key file as an authorized_keys entry")
    @RequestMapping(method = RequestMethod.POST, value = "/new-key-pair")
    public String newKeyPair() throws IOException, GeneralSecurityException {
        // The new key pair replaces the files on disk. The authorized-keys entry is read from
        // settings afterwards, so it reflects the new key.
        manager.getClientSettings().privateKey().createNew();
        return manager.getClientSettings().authorizedKeyEntry().toString();
    }

    @ApiOperation(value = "Get the client's public key as an authorized_keys entry", notes = "Returns the public key file from the disk, does not return the public key file that the client is currently using.")
    @RequestMapping(method = RequestMethod.GET, value = "/public-key")
    public String publicKey() {
        return manager.getClientSettings().authorizedKeyEntry().toString();
    }

    @ApiOperation(value = "Get the client's connection status")
    @RequestMapping(method = RequestMethod.GET, value = "/connection-status")
    public ClientConnectionStatus connectionStatus() {
        Optional<CloudConnectClient> optionalClient = manager.getClient();
        if(optionalClient.isPresent()) {
            CloudConnectClient client = optionalClient.get();
            return client.connectionStatus();
        }else {
            // With no client, the status reports zero and false, with a null last field.
            return new ClientConnectionStatus(0, false, false, null);
        }
    }

    @ApiOperation(value = "Retrieves the client's known hosts entries")
    @RequestMapping(method = RequestMethod.GET, value = "/known-hosts")
    public List<KnownHostsEntry> knownHosts() throws IOException {
        return manager.getClientSettings().knownHosts().list();
    }

    @ApiOperation(value = "Adds an entry to the known hosts")
    @RequestMapping(method = RequestMethod.PUT, value = "/known-hosts")
    public List<KnownHostsEntry> addKnownHost(@RequestBody String line) throws IOException {
        // parse returns null for text that is not a key line, which is reported as a translatable
        // error. checkValid then validates the parsed entry before it is stored.
        KnownHostsEntry entry = KnownHostsEntry.parse(line);
        if (entry == null) {
            throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.keys.notAKeyLine"));
        }
        entry.checkValid();
        manager.getClientSettings().knownHosts().add(entry);
        // The list is re-read after the add, so the response shows the stored state.
        return manager.getClientSettings().knownHosts().list();
    }

    @ApiOperation(value = "Remove an entry from the known hosts")
    @RequestMapping(method = RequestMethod.DELETE, value = "/known-hosts/{hostName}")
    public List<KnownHostsEntry> removeKnownHost(@PathVariable String hostName) throws IOException {
        // Entries are removed by host name, and the remaining list is returned.
        manager.getClientSettings().knownHosts().remove(hostName);
        return manager.getClientSettings().knownHosts().list();
    }


}
