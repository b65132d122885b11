/*
 * Plugs Cloud Connect into the module runtime lifecycle through one static, lazily built
 * CloudConnectManager. Initializing outside safe mode builds the manager from the system settings
 * and starts the client and the server if each is enabled. Terminate shuts down whatever manager
 * was built, and manager() gives it to other code.
 */
package com.tallaren.mango.cloudConnect;

import com.tallaren.mango.cloudConnect.client.CloudConnectClientSettings;
import com.tallaren.mango.cloudConnect.proxy.CloudConnectProxySettings;
import com.tallaren.mango.cloudConnect.server.CloudConnectServerSettings;
import com.tallaren.mango.util.LazyInitSupplier;
import com.serotonin.m2m2.LicenseViolatedException;
import com.serotonin.m2m2.module.RuntimeManagerDefinition;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudConnectRuntimeManager extends RuntimeManagerDefinition {

    /**
     * Start failures are caught separately for the client and the server. A license violation is
     * logged at info and any other exception at error, so a failed client still lets the server
     * start, and the manager is returned either way.
     */
    private static final LazyInitSupplier<CloudConnectManager> MANAGER_HOLDER = new LazyInitSupplier<>(() -> {
        Logger log = LoggerFactory.getLogger(CloudConnectRuntimeManager.class);
        CloudConnectSystemSettings settings = CloudConnectSystemSettings.instance();
        CloudConnectProxySettings proxySettings = settings.proxySettings();
        CloudConnectClientSettings clientSettings = settings.clientSettings();
        CloudConnectServerSettings serverSettings = settings.serverSettings();

        CloudConnectManager manager = new CloudConnectManager(proxySettings, clientSettings, serverSettings);

        if (clientSettings.enabled()) {
            try {
                manager.startClient();
            } catch(LicenseViolatedException e) {
                log.info("Cloud Connect client not licensed", e);
            } catch(Exception e) {
                log.error("Failed to start Cloud Connect client", e);
            }
        }
        if (serverSettings.enabled()) {
            try {
                manager.startServer();
            } catch(LicenseViolatedException e) {
                log.info("Cloud Connect server not licensed", e);
            } catch(Exception e) {
                log.error("Failed to start Cloud Connect server", e);
            }
        }

        return manager;
    });

    /* (non-Javadoc)
     * @see com.serotonin.m2m2.module.RuntimeManagerDefinition#getInitializationPriority()
     */
    @Override
    public int getInitializationPriority() {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.serotonin.m2m2.module.RuntimeManagerDefinition#initialize(boolean)
     */
    @Override
    public void initialize(boolean safe) {
        // In safe mode the manager is never built, so nothing starts and manager() stays empty.
        if (!safe) {
            MANAGER_HOLDER.get();
        }
    }

    /* (non-Javadoc)
     * @see com.serotonin.m2m2.module.RuntimeManagerDefinition#terminate()
     */
    @Override
    public void terminate() {
        MANAGER_HOLDER.getIfInitialized().ifPresent(m -> m.terminate());
    }

    /**
     * Never builds the manager, so the result is empty when initialize ran in safe mode or has not
     * run yet.
     */
    public static Optional<CloudConnectManager> manager() {
        return MANAGER_HOLDER.getIfInitialized();
    }
}
