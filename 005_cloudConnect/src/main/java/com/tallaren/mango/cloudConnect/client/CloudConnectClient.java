/*
 * Keeps one SSH client connected to a CloudConnect server and reconnects after a failure or a
 * closed session, waiting longer after each failed try. start() loads keys and host checks through
 * reloadSettings(), starts the SSH client and schedules connect() on the shared scheduler.
 * connect() opens and authenticates a session, sends client info, and forwards each remote address
 * the server returns to the matching local address. Lifecycle methods are synchronized on the
 * instance and move startState through STARTING, STARTED, STOPPING and STOPPED, while scheduleLock
 * guards the single pending connect future. State changes, settings reloads and connect outcomes
 * are published as events carrying a connectionStatus() snapshot, and after terminate() the client
 * can no longer be started.
 */
package com.tallaren.mango.cloudConnect.client;

import com.tallaren.mango.cloudConnect.CloudConnectLicenseUtils;
import com.tallaren.mango.cloudConnect.StartState;
import com.tallaren.mango.cloudConnect.globalRequests.ClientInfoHandler;
import com.tallaren.mango.cloudConnect.globalRequests.CreateAuthTokenHandler;
import com.tallaren.mango.cloudConnect.globalRequests.SyncUserHandler;
import com.tallaren.mango.cloudConnect.server.ClientInfo;
import com.tallaren.mango.cloudConnect.ssh.DefaultForwardedPort;
import com.tallaren.mango.cloudConnect.ssh.ForwardedPort;
import com.tallaren.mango.util.exception.TranslatableIllegalStateException;
import com.tallaren.mango.util.exception.TranslatableRuntimeException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.LicenseViolatedException;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import java.io.IOException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.channel.RequestHandler;
import org.apache.sshd.common.io.DefaultIoServiceFactoryFactory;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

public class CloudConnectClient {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final SshClient client;
    /**
     * Shared application scheduler: connect attempts run on it, and the SSH client is given it
     * with shutdown-on-exit off, so stopping the client leaves it running.
     */
    private final ScheduledExecutorService scheduledExecutor = Common.getBean(ScheduledExecutorService.class);
    private final ApplicationEventPublisher eventPublisher;
    private final ExecutorService executor = Common.getBean(ExecutorService.class);

    /**
     * Both delays are in seconds, 15 here and 1800 for the cap, the unit scheduleConnect passes to
     * the scheduler.
     */
    private final long MIN_RECONNECT_DELAY = TimeUnit.SECONDS.toSeconds(15L);
    private final long MAX_RECONNECT_DELAY = TimeUnit.MINUTES.toSeconds(30L);

    /**
     * Guards scheduledFuture apart from the instance monitor, because retryConnect() can run from
     * the session close listener without holding the lifecycle lock.
     */
    private final Object scheduleLock = new Object();
    /**
     * At most one pending connect attempt, non-null only from scheduleConnect until connect()
     * begins or stop() cancels it.
     */
    private ScheduledFuture<?> scheduledFuture;

    /**
     * These fields are volatile because getters, connectionStatus() and the close listener read
     * them without the instance lock.
     */
    private volatile CloudConnectClientSettings settings;
    private volatile StartState startState = StartState.STOPPED;
    private volatile boolean terminated = false;
    private volatile int retryCount = 0;
    private volatile Exception connectionError;

    /**
     * Latest session; it is not cleared after closing, so isOpen() and isAuthenticated() also ask
     * the session itself.
     */
    private volatile ClientSession session;

    public CloudConnectClient(CloudConnectClientSettings settings) {
        this.eventPublisher = Common.getRuntimeContext();
        this.settings = Objects.requireNonNull(settings);
        // Built once and reused across stop and start cycles; only keys and host checks change,
        // through reloadSettings().
        this.client = initClient();
    }

    private SshClient initClient() {
        SshClient client = SshClient.setUpDefaultClient();

        //Use managed ExecutorService Instead
        DefaultIoServiceFactoryFactory factory = DefaultIoServiceFactoryFactory.getDefaultIoServiceFactoryFactoryInstance();
        // The IO layer runs on the shared executor, and shutdownOnExit false keeps client.stop()
        // from shutting that executor down.
        factory.setExecutorService(executor);
        factory.setShutdownOnExit(false);
        client.setIoServiceFactoryFactory(factory);


        //Turn off Session Heartbeat / idle timeout
        Map<String, Object> properties = client.getProperties();
        properties.put("idle-timeout", 0L);
        // false means the client will not shut down the shared scheduler when it stops.
        client.setScheduledExecutorService(scheduledExecutor, false);


        //TODO add a default KeyVerifier that will just use the private key
        client.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);

        // Copies the default handlers so the two added below extend them rather than replace them.
        List<RequestHandler<ConnectionService>> globalRequestHandlers = new ArrayList<>(client.getGlobalRequestHandlers());
        //Respond to server requests to create tokens for Impersonation
        globalRequestHandlers.add(new CreateAuthTokenHandler());
        //Respond to server requests to update user accounts
        globalRequestHandlers.add(new SyncUserHandler());
        client.setGlobalRequestHandlers(globalRequestHandlers);

        return client;
    }

    /**
     * Update the client to use the latest settings provided.
     */
    public synchronized void reloadSettings() {
        try {
            if(log.isDebugEnabled()) {
                log.debug("Reloading client settings");
            }
            // Reads the volatile field once, so the verifier, known hosts and key pair all come
            // from the same settings object even if setSettings runs meanwhile.
            CloudConnectClientSettings settings = this.settings;

            // Hosts listed in the known-hosts file are checked against it; this fallback decides
            // hosts not listed there, accepting all of them or rejecting all of them.
            ServerKeyVerifier verifier = settings.acceptUnknownHosts() ? AcceptAllServerKeyVerifier.INSTANCE : RejectAllServerKeyVerifier.INSTANCE;
            client.setServerKeyVerifier(new KnownHostsServerKeyVerifier(verifier, settings.knownHosts().createIfNotExists()));

            // The pair is loaded once, so the provider keeps returning it until the next reload
            // even if the key file changes.
            final KeyPair keyPair = settings.privateKey().load();
            client.setKeyPairProvider(() -> Arrays.asList(keyPair));

            eventPublisher.publishEvent(new CloudConnectClientEvent(this, CloudConnectClientEvent.ClientEventType.RELOAD, connectionStatus()));
        }catch(Exception e) {
            // Every failure here becomes one translatable error, which start() in turn wraps after
            // rolling back.
            throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.serviceException.failedToReloadSettings"), e);
        }
    }

    public synchronized void restart() {
        // stop() throws when already STOPPED, so it is called only when needed.
        if(startState != StartState.STOPPED) {
            stop();
        }
        start();
    }

    public synchronized void terminate() {
        // Set before stopping so any later start() or restart() throws; nothing resets it.
        terminated = true;
        if(startState != StartState.STOPPED) {
            stop();
        }
    }

    /**
     * Stop the client
     */
    public synchronized void stop() {
        if(startState == StartState.STOPPED)
            throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.serviceException.alreadyStopped"));
        // STOPPING is set before the session closes so the close listener and a failing connect()
        // see a non-STARTED state and schedule no retry.
        startState = StartState.STOPPING;
        eventPublisher.publishEvent(new CloudConnectClientEvent(this, CloudConnectClientEvent.ClientEventType.START_STATE, connectionStatus()));
        if(log.isDebugEnabled()) {
            log.debug("Stopping client");
        }
        try {
            synchronized(scheduleLock) {
                if(scheduledFuture != null) {
                    // A task already waiting for the instance lock still runs after stop()
                    // returns, but exits because startState is not STARTED.
                    scheduledFuture.cancel(true);
                    scheduledFuture = null;
                }
            }
            closeSession();
            client.stop();
        }catch(Exception e) {
            // On this path the state stays STOPPING and no STOPPED event is published.
            throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.serviceException.failedToStop"), e);
        }
        startState = StartState.STOPPED;
        eventPublisher.publishEvent(new CloudConnectClientEvent(this, CloudConnectClientEvent.ClientEventType.START_STATE, connectionStatus()));
        if(log.isDebugEnabled()) {
            log.debug("Client stopped succesfully");
        }
    }

    /**
     * Start the client
     *
     */
    public synchronized void start() {
        if(terminated)
            throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.serviceException.terminated"));
        // Only license states 0 and 1 allow starting; any other value throws before the state
        // changes.
        switch(CloudConnectLicenseUtils.getLicenseState()) {
            case 0:
            case 1:
                break;
            default:
                //Throw the Standard License Violated String
                throw new LicenseViolatedException(new TranslatableMessage("cloudConnect.serviceException.clientLicenseFailure"));
        }

        if(startState != StartState.STOPPED) {
            throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.serviceException.alreadyStarted"));
        }
        startState = StartState.STARTING;
        eventPublisher.publishEvent(new CloudConnectClientEvent(this, CloudConnectClientEvent.ClientEventType.START_STATE, connectionStatus()));
        if(log.isDebugEnabled()) {
            log.debug("Starting client");
        }
        try {
            // Runs before the first connect is scheduled, so the key pair and server verifier are
            // in place for that attempt.
            reloadSettings();
            client.start(); //TODO Should we start a client each time a new key is generated so that we have a new identity??

            // Clears the counter and error left from an earlier run so status and backoff start
            // fresh.
            retryCount = 0;
            connectionError = null;
            // The task calls connect(), which is synchronized, so it waits until start() returns
            // and then finds STARTED, or STOPPED if starting failed.
            scheduleConnect(0L);
        }catch(Exception e) {
            // Rolls back to STOPPED, which stop() allows from STARTING, before reporting the
            // failure.
            stop();
            throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.serviceException.failedToStart"), e);
        }
        startState = StartState.STARTED;
        eventPublisher.publishEvent(new CloudConnectClientEvent(this, CloudConnectClientEvent.ClientEventType.START_STATE, connectionStatus()));
        if(log.isDebugEnabled()) {
            log.debug("Client started succesfully");
        }
    }


    /**
     * Get the state of the client service
     */
    public StartState getStartState() {
        return startState;
    }

    /**
     * Get the number of times the client has had to retry connecting
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Get the last error connecting to the CloudConnect server
     */
    public Exception getConnectionError() {
        return connectionError;
    }

    /**
     * Determine if the client is connected to the server
     */
    public boolean isOpen() {
        ClientSession session = this.session;
        return (session != null) && session.isOpen();
    }

    /**
     * Determine if the client is authenticated with the server
     */
    public boolean isAuthenticated() {
        ClientSession session = this.session;
        return session != null && session.isOpen() && session.isAuthenticated();
    }

    /**
     * Schedule another attempt to connect
     */
    private void retryConnect() {
        // Delay grows 5% per retry from 15 s: retry 0 waits 15 s, retry 10 waits about 1.05^10 *
        // 15 = 24 s, and from retry 99 (about 1878 s) the 1800 s cap applies.
        long delay = (long) (Math.pow(1.05, retryCount) * MIN_RECONNECT_DELAY);
        if(delay > MAX_RECONNECT_DELAY) {
            delay = MAX_RECONNECT_DELAY;
        }
        // Log level rises with persistence: debug up to 20 retries, info above 20, warn above 50.
        if(retryCount > 50 && log.isWarnEnabled()) {
            log.warn("Client will retry connecting in {} seconds, retry number {}", delay, retryCount);
        }else if(retryCount > 20 && log.isInfoEnabled()) {
            log.info("Client will retry connecting in {} seconds, retry number {}", delay, retryCount);
        }else if(log.isDebugEnabled()) {
            log.debug("Client will retry connecting in {} seconds, retry number {}", delay, retryCount);
        }
        // Incremented after the delay is computed, so the first retry uses count 0; a successful
        // connect() or start() resets it.
        retryCount++;
        scheduleConnect(delay);
    }

    /**
     * Schedule a connect attempt
     *
     * @param delay delay in seconds
     */
    private void scheduleConnect(long delay) {
        synchronized(scheduleLock) {
            if(scheduledFuture != null) {
                // Enforces one pending attempt; connect() clears the field first, so a retry
                // scheduled during its run or from the close listener passes this check.
                throw new IllegalStateException("Tried to schedule a connect but one was already scheduled");
            }
            scheduledFuture = scheduledExecutor.schedule(this::connect, delay, TimeUnit.SECONDS);
        }
    }

    /**
     * Try to connect to the server
     */
    private synchronized void connect() {
        synchronized(scheduleLock) {
            // Cleared before anything else so retryConnect() can schedule the next attempt from
            // within this run.
            scheduledFuture = null;
        }
        // Covers tasks that fire after stop() or during stopping.
        if(startState != StartState.STARTED) {
            return;
        }

        try {
            CloudConnectClientSettings settings = this.settings;
            String host = settings.host();
            int port = settings.port();
            if(log.isDebugEnabled()) {
                log.debug("Client connecting to {}:{}", host, port);
            }
            //TODO Make timeout configurable
            session = client.connect(settings.username(), host, port).verify(30L, TimeUnit.SECONDS).getSession();
            // Local copy, effectively final, for the close listener below.
            ClientSession session = this.session;
            if(log.isDebugEnabled()) {
                log.debug("Client connected to SSH server, session {}", session);
            }
            //Authenticate to server
            session.auth().verify(30L, TimeUnit.SECONDS); //TODO Use Auth Future subscriber so that we don't block here?
            if(log.isDebugEnabled()) {
                log.debug("Client successfully authenticated, session {}", session);
            }

            SshdSocketAddress webAddress = settings.webAddress();
            SshdSocketAddress sshAddress = settings.sshAddress();

            // Order is web, ssh, then the additional entries, and the server's reply is matched to
            // this list by index.
            List<ForwardedPort> forwardedPorts = new ArrayList<>();
            if(webAddress != null) {
                forwardedPorts.add(new DefaultForwardedPort("web", settings.webAddress()));
            }
            if(sshAddress != null) {
                forwardedPorts.add(new DefaultForwardedPort("ssh", settings.sshAddress()));
            }
            forwardedPorts.addAll(settings.additionalAddresses());

            ClientInfo info = new ClientInfo();
            info.setGuid(settings.guid());
            info.setInstanceDescription(settings.instanceDescription());
            info.setCoreVersion(settings.coreVersion());
            info.setModuleVersion(settings.moduleVersion());
            info.setForwardedPorts(forwardedPorts);

            List<SshdSocketAddress> remoteAddresses = ClientInfoHandler.sendInfo(session, info);
            // A size mismatch only warns; the loop below forwards just the pairs both lists have.
            if(remoteAddresses.size() != forwardedPorts.size()) {
                if(log.isWarnEnabled()) {
                    log.warn("Requested {} ports for forwarding but server allocated {}", forwardedPorts.size(), remoteAddresses.size());
                }
            }
            if(log.isDebugEnabled()) {
                log.debug("Client successfully sent client-info global request, session {}", session);
            }

            // With web, ssh and one extra entry requested but two addresses returned, web and ssh
            // are forwarded and the extra entry is skipped.
            for(int i = 0; i < forwardedPorts.size() && i < remoteAddresses.size(); i++) {
                ForwardedPort entry = forwardedPorts.get(i);
                SshdSocketAddress localAddress = entry.getLocalAddress();
                SshdSocketAddress remoteAddress = remoteAddresses.get(i);

                // Traffic to the server-side address is carried back to the local address on this
                // machine.
                session.startRemotePortForwarding(remoteAddress, localAddress);
                if(log.isDebugEnabled()) {
                    log.debug("Established a port forward '{}' from remote address {} to local address {} for session {}", entry.getName(), remoteAddress, localAddress, session);
                }
            }

            // Reached only after authentication, client info and every forward succeed, so the
            // backoff restarts at 15 s.
            retryCount = 0;
            connectionError = null;

            eventPublisher.publishEvent(new CloudConnectClientEvent(this, CloudConnectClientEvent.ClientEventType.CONNECTION_STATUS, connectionStatus()));

            //Schedule connecting again if we close
            session.addCloseFutureListener(closeFuture -> {
                if(log.isDebugEnabled()) {
                    log.debug("Client session closed, session {}", session);
                }
                // No retry while stopping, since stop() sets STOPPING before closing the session.
                if(startState == StartState.STARTED) {
                    retryConnect();
                }
            });
        }catch(Exception e) {
            if(retryCount > 50 && log.isWarnEnabled()) {
                log.warn("Client failed to connect", e);
            }else if(retryCount > 20 && log.isInfoEnabled()) {
                log.info("Client failed to connect", e);
            }else if(log.isDebugEnabled()) {
                log.debug("Client failed to connect", e);
            }
            // Kept for connectionStatus(), which reports only its message.
            connectionError = e;
            // Closes a session left partly set up before the next attempt is scheduled.
            closeSession();
            eventPublisher.publishEvent(new CloudConnectClientEvent(this, CloudConnectClientEvent.ClientEventType.CONNECTION_STATUS, connectionStatus()));
            if(startState == StartState.STARTED) {
                retryConnect();
            }
        }
    }

    private synchronized void closeSession() {
        // Skips a session that is already closing or closed, so repeated calls on the kept session
        // do nothing.
        if(session != null && !session.isClosing()) {
            if(log.isDebugEnabled()) {
                log.debug("Closing client session");
            }
            try {
                //Add a 30 second timeout to closing the connection
                session.close(false).await(30L, TimeUnit.SECONDS);
            }catch(IOException e) {
                if(log.isErrorEnabled()) {
                    log.error("Error closing client session " + session.toString(), e);
                }
            }
        }
    }

    /**
     * Only stores the settings: connect() picks up host, port, username, addresses and client info
     * on its next attempt, while the verifier and key pair change only through reloadSettings().
     */
    public void setSettings(CloudConnectClientSettings settings) {
        this.settings = Objects.requireNonNull(settings);

    }

    public CloudConnectClientSettings getSettings() {
        return settings;
    }

    /**
     * Get a snapshot of the Connection Status for the Client
     */
    public ClientConnectionStatus connectionStatus() {
        // Reads the volatile field once so the null check and getMessage() use the same exception.
        Exception connectionError = this.connectionError;
        return new ClientConnectionStatus(this.retryCount, this.isOpen(), this.isAuthenticated(), connectionError != null ? connectionError.getMessage() : null);
    }
}
