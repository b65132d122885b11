/*
 * Keeps the proxy, client and server settings and owns one Cloud Connect proxy, client and server.
 * The proxy is built at construction, but only when its settings are enabled. The client and
 * server are built lazily on their first start call, and building the server hands it to the proxy
 * if there is one. A volatile terminated flag, set by terminate, makes later start calls throw,
 * and terminate stops only the client and server already built.
 */
package com.tallaren.mango.cloudConnect;

import com.tallaren.mango.cloudConnect.client.CloudConnectClient;
import com.tallaren.mango.cloudConnect.client.CloudConnectClientSettings;
import com.tallaren.mango.cloudConnect.proxy.CloudConnectProxy;
import com.tallaren.mango.cloudConnect.proxy.CloudConnectProxySettings;
import com.tallaren.mango.cloudConnect.server.CloudConnectServer;
import com.tallaren.mango.cloudConnect.server.CloudConnectServerSettings;
import com.tallaren.mango.util.LazyInitSupplier;
import com.tallaren.mango.util.exception.TranslatableIllegalStateException;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import java.util.Optional;

public class CloudConnectManager {

    private final CloudConnectProxySettings proxySettings;
    private final CloudConnectClientSettings clientSettings;
    private final CloudConnectServerSettings serverSettings;

    private final Optional<CloudConnectProxy> proxy;
    private final LazyInitSupplier<CloudConnectClient> clientHolder;
    private final LazyInitSupplier<CloudConnectServer> serverHolder;

    /**
     * Volatile so that a terminate on one thread is seen by start calls on other threads; once set
     * to true it is never reset.
     */
    private volatile boolean terminated = false;

    CloudConnectManager(CloudConnectProxySettings proxySettings, CloudConnectClientSettings clientSettings, CloudConnectServerSettings serverSettings) {
        this.proxySettings = proxySettings;
        this.clientSettings = clientSettings;
        this.serverSettings = serverSettings;
        this.proxy = proxySettings.enabled() ? Optional.of(new CloudConnectProxy("/cloud-connect-proxy", proxySettings)) : Optional.empty();
        this.clientHolder = new LazyInitSupplier<>(() -> new CloudConnectClient(clientSettings));
        // The server is linked to the proxy inside this supplier, so the link is made when the
        // server is first built and not at construction.
        this.serverHolder = new LazyInitSupplier<>(() -> {
            CloudConnectServer server = new CloudConnectServer(serverSettings);
            this.proxy.ifPresent(p -> p.setServer(server));
            return server;
        });
    }

    public CloudConnectClient startClient() {
        if (terminated) {
            throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.serviceException.terminated"));
        }
        // The first call builds the client from clientSettings, and start runs on every call, not
        // only the first.
        CloudConnectClient client = clientHolder.get();
        client.start();
        return client;
    }

    public CloudConnectServer startServer() {
        if (terminated) {
            throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.serviceException.terminated"));
        }
        CloudConnectServer server = serverHolder.get();
        server.start();
        return server;
    }

    public Optional<CloudConnectClient> getClient() {
        // Reads the holder without building anything, so this stays empty until startClient has
        // run.
        return clientHolder.getIfInitialized();
    }

    public Optional<CloudConnectServer> getServer() {
        return serverHolder.getIfInitialized();
    }

    public Optional<CloudConnectProxy> getProxy() {
        return proxy;
    }

    public void terminate() {
        this.terminated = true;
        // Uses getIfInitialized so that terminating never builds a client or server just to stop
        // it.
        this.clientHolder.getIfInitialized().ifPresent(c -> c.terminate());
        this.serverHolder.getIfInitialized().ifPresent(s -> s.terminate());
    }

    public CloudConnectClientSettings getClientSettings() {
        return clientSettings;
    }

    public CloudConnectServerSettings getServerSettings() {
        return serverSettings;
    }

    public CloudConnectProxySettings getProxySettings() {
        return proxySettings;
    }
}
