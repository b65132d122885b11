/*
 * Admin-only REST endpoints that control the Cloud Connect server, list and disconnect its
 * clients, and manage its key files. The lifecycle endpoints report the server's start state, or
 * STOPPED when the manager has no server. Only start goes through the manager to start one. The
 * client listing combines the server's client info with the proxy domain, when a proxy exists, to
 * build per-client URLs. The key endpoints work on the server settings' private key, known-hosts
 * entry and authorized keys, and each change returns the updated entry or list.
 */
package com.tallaren.mango.cloudConnect.rest;

import com.tallaren.mango.cloudConnect.CloudConnectManager;
import com.tallaren.mango.cloudConnect.CloudConnectRuntimeManager;
import com.tallaren.mango.cloudConnect.StartState;
import com.tallaren.mango.cloudConnect.server.CloudConnectServer;
import com.tallaren.mango.cloudConnect.ssh.AuthorizedKeysEntry;
import com.tallaren.mango.util.exception.TranslatableIllegalStateException;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@Api("Cloud Connect server")
@RestController
@RequestMapping("/v2/cloud-connect/server")
@PreAuthorize("isAdmin()")
public class CloudConnectServerRestController {
    /**
     * Resolved once at construction; it is null when the runtime manager reports none.
     */
    private final CloudConnectManager manager = CloudConnectRuntimeManager.manager().orElse(null);

    @ApiOperation("Start the server")
    @RequestMapping(method = RequestMethod.POST, value = "/start")
    public StartState start() {
        // Start goes through the manager, so it works even when no server exists yet.
        return manager.startServer().getStartState();
    }

    @ApiOperation("Stop the server")
    @RequestMapping(method = RequestMethod.POST, value = "/stop")
    public StartState stop() {
        // Stop, restart, reload and started act on the existing server and return its state
        // afterwards, or return STOPPED when there is none.
        Optional<CloudConnectServer> optionalServer = manager.getServer();
        if(optionalServer.isPresent()) {
            CloudConnectServer server = optionalServer.get();
            server.stop();
            return server.getStartState();
        }else {
            return StartState.STOPPED;
        }
    }

    @ApiOperation("Restart the server")
    @RequestMapping(method = RequestMethod.POST, value = "/restart")
    public StartState restart() {
        Optional<CloudConnectServer> optionalServer = manager.getServer();
        if(optionalServer.isPresent()) {
            CloudConnectServer server = optionalServer.get();
            server.restart();
            return server.getStartState();
        }else {
            return StartState.STOPPED;
        }
    }

    @ApiOperation("Reload the server settings")
    @RequestMapping(method = RequestMethod.POST, value = "/reload")
    public StartState reload() {
        Optional<CloudConnectServer> optionalServer = manager.getServer();
        if(optionalServer.isPresent()) {
            CloudConnectServer server = optionalServer.get();
            server.reloadSettings();
            return server.getStartState();
        }else {
            return StartState.STOPPED;
        }
    }

    @ApiOperation("Get if server is started/running")
    @RequestMapping(method = RequestMethod.GET, value = "/started")
    public StartState isStarted() {
        Optional<CloudConnectServer> optionalServer = manager.getServer();
        if(optionalServer.isPresent()) {
            CloudConnectServer server = optionalServer.get();
            return server.getStartState();
        }else {
            return StartState.STOPPED;
        }
    }

    @ApiOperation("Lists info about clients connected to the server")
    @RequestMapping(method = RequestMethod.GET, value = "/clients")
    public Set<ClientInfoModel> listClients(UriComponentsBuilder uriBuilder) {
        // The proxy domain is empty when the manager has no proxy, and then ClientInfoModel leaves
        // every URL null.
        Optional<String> proxyDomain = manager.getProxy().flatMap(proxy -> Optional.of(proxy.getSettings().proxyDomain()));
        Optional<CloudConnectServer> optionalServer = manager.getServer();
        // With no server there are no clients to list.
        if(!optionalServer.isPresent()) {
            return Collections.emptySet();
        }

        CloudConnectServer server = optionalServer.get();
        // Each model gets its own copy of the request's builder, because the ClientInfoModel
        // constructor sets the host and path on the builder it receives.
        return server.getClients().stream()
                .map(info -> new ClientInfoModel(info, proxyDomain, uriBuilder.cloneBuilder()))
                .collect(Collectors.toSet());
    }

    @ApiOperation("Close a client's SSH session")
    @RequestMapping(method = RequestMethod.DELETE, value = "/clients/{id}")
    public void closeClientSession(@PathVariable String id) throws IOException {
        // Closing a session needs a running server; otherwise a translatable "not started" error
        // is thrown. A null id is rejected before the call.
        CloudConnectServer server = manager.getServer().orElseThrow(() -> new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.serviceException.notStarted")));
        server.closeSession(Objects.requireNonNull(id));
    }

    @ApiOperation(value = "Generates a new key pair and saves to the disk, overwriting the old files", notes = "Returns the newly generated public key file as an known_hosts entry")
    @RequestMapping(method = RequestMethod.POST, value = "/new-key-pair")
    public String newKeyPair() throws IOException, GeneralSecurityException {
        // The server's key files are replaced, and the returned known_hosts entry is read from
        // settings afterwards, so it shows the new public key.
        manager.getServerSettings().privateKey().createNew();
        return manager.getServerSettings().knownHostsEntry().toString();
    }

    @ApiOperation(value = "Returns the server's public key as a known_hosts entry", notes = "Returns the public key file from the disk, does not return the public key file that the server is currently using.")
    @RequestMapping(method = RequestMethod.GET, value = "/public-key")
    public String publicKey() {
        return manager.getServerSettings().knownHostsEntry().toString();
    }

    @ApiOperation(value = "Retrieves the authorized keys")
    @RequestMapping(method = RequestMethod.GET, value = "/authorized-keys")
    public List<AuthorizedKeysEntry> authorizedKeys() throws IOException {
        return manager.getServerSettings().authorizedKeys().list();
    }

    @ApiOperation(value = "Adds an entry to the authorized keys")
    @RequestMapping(method = RequestMethod.PUT, value = "/authorized-keys")
    public List<AuthorizedKeysEntry> addAuthorizedKeyPlain(@RequestBody String line) throws IOException {
        // Text that does not parse as an authorized_keys line gives a translatable error, and
        // checkValid validates the entry before it is added.
        AuthorizedKeysEntry entry = AuthorizedKeysEntry.parse(line);
        if (entry == null) {
            throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.keys.notAKeyLine"));
        }
        entry.checkValid();
        manager.getServerSettings().authorizedKeys().add(entry);
        return manager.getServerSettings().authorizedKeys().list();
    }

    @ApiOperation(value = "Remote an entry from the authorized keys")
    @RequestMapping(method = RequestMethod.DELETE, value = "/authorized-keys/{comment}")
    public List<AuthorizedKeysEntry> removeAuthorizedKey(@PathVariable String comment) throws IOException {
        // Authorized keys are removed by their comment field, and the remaining list is returned.
        manager.getServerSettings().authorizedKeys().remove(comment);
        return manager.getServerSettings().authorizedKeys().list();
    }
}
