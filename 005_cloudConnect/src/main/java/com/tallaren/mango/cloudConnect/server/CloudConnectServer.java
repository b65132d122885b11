/*
 * Runs an embedded Apache SSHD server that remote clients connect to. It keeps each client's
 * ClientInfo as a session attribute and hands out ports from a configured range for their
 * forwarded tunnels. start builds a fresh SshServer through initServer, applies settings through
 * reloadSettings, then starts it; stop tears the server down and clears the guid-to-session map
 * and the port table. Session listener callbacks create, update and discard the ClientInfo. Start,
 * stop, reload, connect, info update and disconnect each publish a CloudConnectServerEvent through
 * the Spring publisher, with a snapshot of connected clients.
 */
package com.tallaren.mango.cloudConnect.server;

import com.tallaren.mango.cloudConnect.CloudConnectLicenseUtils;
import com.tallaren.mango.cloudConnect.StartState;
import com.tallaren.mango.cloudConnect.globalRequests.ClientInfoHandler;
import com.tallaren.mango.cloudConnect.globalRequests.CreateAuthTokenHandler;
import com.tallaren.mango.cloudConnect.globalRequests.SyncUserHandler;
import com.tallaren.mango.cloudConnect.server.CloudConnectServerEvent.ServerEventType;
import com.tallaren.mango.cloudConnect.ssh.ForwardedPort;
import com.tallaren.mango.util.exception.NotFoundException;
import com.tallaren.mango.util.exception.TranslatableIllegalStateException;
import com.tallaren.mango.util.exception.TranslatableRuntimeException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.LicenseViolatedException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.DateUtils;
import com.serotonin.m2m2.vo.User;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.channel.RequestHandler;
import org.apache.sshd.common.forward.PortForwardingEventListener;
import org.apache.sshd.common.io.DefaultIoServiceFactoryFactory;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.session.helpers.AbstractSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

/**
 * start, stop, restart, terminate and reloadSettings are synchronized on this instance; the
 * read-only accessors are not, and they read the volatile sshd once into a local.
 */
public class CloudConnectServer {

	private final Logger log = LoggerFactory.getLogger(getClass());
	/*
	 * Guards our state, only need to worry about the sshd recreation, rest is concurrent collections.
	 */
	private volatile SshServer sshd;

	/**
	 * Once terminate sets this it is never cleared, so every later start throws.
	 */
	private volatile boolean terminated = false;

	/**
	 * setSettings swaps this without applying it; the values take effect at the next
	 * reloadSettings, which start calls.
	 */
	private volatile CloudConnectServerSettings settings;

	/**
	 * Shared beans from the application context; the executor also runs SSHD I/O work (see
	 * initServer) and the async token and user-sync calls.
	 */
	private final ScheduledExecutorService scheduledExecutor = Common.getBean(ScheduledExecutorService.class);
	private final ApplicationEventPublisher eventPublisher = Common.getRuntimeContext();
	private final ExecutorService executor = Common.getBean(ExecutorService.class);

	/**
	 * Filled by clientInfoUpdated once a client reports its guid; a later session with the same
	 * guid replaces the earlier mapping.
	 */
	private final ConcurrentMap<String, Session> sessionsByGuid = new ConcurrentHashMap<>();
	/**
	 * Port number to the ClientInfo that owns it; putIfAbsent in allocatePort makes claiming
	 * atomic between concurrent sessions.
	 */
	private final ConcurrentMap<Integer, ClientInfo> allocatedPorts = new ConcurrentHashMap<>();
	/**
	 * Copied from settings by reloadSettings; allocatePort treats From as inclusive and To as
	 * exclusive.
	 */
	private volatile int portAllocationRangeFrom;
	private volatile int portAllocationRangeTo;

	/**
	 * Only touched from licenseTimerStart, which start calls while holding the lock.
	 */
	private int runCount;
	/**
	 * The pending automatic stop; stop cancels it and each licenseTimerStart replaces it.
	 */
	private ScheduledFuture<?> unlicensedTimeoutTask;

	public CloudConnectServer(CloudConnectServerSettings settings) {
		this.settings = Objects.requireNonNull(settings);
	}

	/**
	 * Builds but does not start a server; host, port, host key and authenticator are left for
	 * reloadSettings to set on the returned instance.
	 */
	private SshServer initServer() {
		final SshServer sshd = SshServer.setUpDefaultServer();

		final DefaultIoServiceFactoryFactory factory = DefaultIoServiceFactoryFactory.getDefaultIoServiceFactoryFactoryInstance();
		//Share the executor between both nio and normal work
		factory.setExecutorService(executor);
		// The executor is a shared bean, so SSHD must not shut it down when this server stops.
		factory.setShutdownOnExit(false);
		sshd.setIoServiceFactoryFactory(factory);

		final Map<String, Object> properties = sshd.getProperties();
		properties.put("idle-timeout", Long.valueOf(0)); //Disable idle timeout

		// false for the same reason: the shared scheduler must outlive sshd.stop.
		sshd.setScheduledExecutorService(scheduledExecutor, false);
		sshd.setForwardingFilter(new CloudConnectForwardingFilter());
		sshd.addPortForwardingEventListener(new PortForwardingEventListener() {

			@Override
			public void establishedExplicitTunnel(Session session, SshdSocketAddress local, SshdSocketAddress remote,
					boolean localForwarding, SshdSocketAddress boundAddress, Throwable reason) throws IOException {
				// getClientInfo throws when the attribute is missing, so these listeners rely on
				// sessionCreated having stored it.
				final ClientInfo info = getClientInfo(session);
				if(log.isDebugEnabled()) {
					log.debug("Established tunnel, session {}, local {}, remote {}, localForwarding {}, boundAddress {}, reason {}, client info {}", session, local, remote, localForwarding, boundAddress, reason, info);
				}
			}

			@Override
			public void tornDownExplicitTunnel(Session session, SshdSocketAddress address,
					boolean localForwarding, Throwable reason) throws IOException {
				final ClientInfo info = getClientInfo(session);
				if(log.isDebugEnabled()) {
					log.debug("Torn down tunnel, session {}, address {}, localForwarding {}, reason {}, client info {}", session, address, localForwarding, reason, info);
				}
			}
		});

		//Setup global handlers
		final List<RequestHandler<ConnectionService>> handlers = new ArrayList<>(sshd.getGlobalRequestHandlers());
		// ClientInfoHandler gets three callbacks: claim a port from the range, read the session's
		// ClientInfo, and register the session under its guid once the info arrives.
		handlers.add(new ClientInfoHandler(this::allocatePort, CloudConnectServer::getClientInfo, this::clientInfoUpdated));
		sshd.setGlobalRequestHandlers(handlers);

		//Listen to connects/disconnects so we can update which sessions we have connected
		sshd.addSessionListener(new SessionListener() {
			@Override
			public void sessionCreated(Session session) {
				if(log.isDebugEnabled()) {
					log.debug("Session created, session {}", session);
				}
				//The remote address is only usable when it is an InetSocketAddress
				final SocketAddress address = session.getIoSession().getRemoteAddress();
				final String ipAddress = address instanceof InetSocketAddress ? ((InetSocketAddress) address).getHostString() : null;

				//Initialize client info for this session
				ClientInfo info = new ClientInfo();
				info.setIpAddress(ipAddress);

				// Stored on the session itself, so every later callback can find it through
				// getClientInfo(Session).
				session.setAttribute(ClientInfoAttributeKey.INSTANCE, info);
				publishEvent(ServerEventType.CLIENT_CONNECT, info);
				//Outside of license state 1 the number of active sessions is restricted
				switch (CloudConnectLicenseUtils.getLicenseState()) {
					case 1:
						break;
					default: {
						// sshd here is initServer's local, so the check counts sessions on the
						// server this listener was built for, not whatever the field holds now.
						List<AbstractSession> activeSessions = sshd.getActiveSessions();
						// Refused once it has its ClientInfo and CLIENT_CONNECT: sshd closes the
						// connection when this throws, and sessionClosed publishes CLIENT_DISCONNECT.
						if (activeSessions.size() >= 3) {
							log.info("Session closed due to license restriction");
							throw new IllegalStateException("Session closed due to license restriction");
						}
						break;
					}
				}
			}
			@Override
			public void sessionEvent(Session session, Event event) {
				if(log.isDebugEnabled()) {
					log.debug("Session event, session {}, event {}", session, event);
				}

				// Called for every event, so the version is refreshed each time rather than set
				// once.
				final ClientInfo info = getClientInfo(session);
				// The version is known once the version exchange is done, after sessionCreated.
				info.setClientVersion(session.getClientVersion());
				if(event == Event.Authenticated) {
					info.setAuthenticated(true);
				}
			}
			@Override
			public void sessionClosed(Session session) {
				if(log.isDebugEnabled()) {
					log.debug("Session closed, session {}", session);
				}

				final ClientInfo info = getClientInfo(session);
				// guid is null when the client never sent its info, in which case nothing was
				// registered under it. Only this session's mapping goes: a newer session of the same
				// guid stays reachable.
				final String guid = info.getGuid();
				if(guid != null) {
					sessionsByGuid.remove(guid, session);
				}
				// Releases each forwarded port of this client, removing only entries still owned
				// by this ClientInfo.
				CloudConnectServer.this.deallocatePorts(info);
				// Published after the map and port cleanup; publishEvent also drops this client
				// from the snapshot if getClients still lists it.
				publishEvent(ServerEventType.CLIENT_DISCONNECT, info);
			}
		});

		return sshd;
	}

	/**
	 * The range fields always update, but host, port, key pair and authenticator are applied only
	 * when an sshd exists; with sshd null it just reads settings and publishes RELOAD. Any
	 * failure, including key loading, is rethrown as failedToReloadSettings.
	 */
	public synchronized void reloadSettings() {
		try {
			if(log.isDebugEnabled()) {
				log.debug("Reloading server settings");
			}
			// Reads the volatile once so every value below comes from the same settings object
			// even if setSettings runs meanwhile.
			final CloudConnectServerSettings settings = this.settings;
			this.portAllocationRangeFrom = settings.portAllocationRangeFrom();
			this.portAllocationRangeTo = settings.portAllocationRangeTo();
			// Loaded before the sshd check, so a bad key fails the reload even while stopped.
			final KeyPair keyPair = settings.privateKey().load();
			final String bindAddress = settings.bindAddress();
			final int port = settings.port();

			final SshServer sshd = this.sshd;
			if(sshd != null) {
				//Recreate our data stores in case the file has changed in any way e.g. path
				final Path authorizedKeys = settings.authorizedKeys().createFileIfNotExists();

				sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys.toFile()));

				// The provider returns the pair loaded above on every call; a changed key file
				// needs another reload.
				sshd.setKeyPairProvider(() -> {
					return Arrays.asList(keyPair);
				});

				sshd.setHost(bindAddress);
				sshd.setPort(port);
			}
			publishEvent(ServerEventType.RELOAD);
		}catch(Exception e) {
			throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.serviceException.failedToReloadSettings"), e);
		}

	}

	/**
	 * Stops only when STARTED, so a stopped server is simply started; start still throws if
	 * terminated.
	 */
	public synchronized void restart() {
		if(getStartState() == StartState.STARTED) {
			stop();
		}
		start();
	}

	/**
	 * The flag is set before stopping so no start can follow; on a stopped server this just sets
	 * the flag.
	 */
	public synchronized void terminate() {
		this.terminated = true;
		if(getStartState() == StartState.STARTED) {
			stop();
		}
	}

	/**
	 * Throws alreadyStopped when sshd is null, but only after cancelling the trial timer. Even if
	 * sshd.stop fails, the finally block nulls the field and clears both maps so the server counts
	 * as stopped; in that case the exception skips the START_STATE event.
	 */
	public synchronized void stop() {
		if (unlicensedTimeoutTask != null) {
			unlicensedTimeoutTask.cancel(false);
		}
		final SshServer sshd = this.sshd;
		if(sshd == null) {
			throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.serviceException.alreadyStopped"));
		}
		if(log.isDebugEnabled()) {
			log.debug("Stopping server");
		}
		try {
			try {
				sshd.stop();
			} catch (IOException e) {
				throw new RuntimeException("Error stopping sshd", e);
			}
		}catch(Exception e) {
			throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.serviceException.failedToStop"), e);
		}finally {
			//Regardless of what happens set the field to null
			this.sshd = null;
			sessionsByGuid.clear();
			allocatedPorts.clear();
		}
		publishEvent(ServerEventType.START_STATE);
		if(log.isDebugEnabled()) {
			log.debug("Stopped server succesfully");
		}
	}

	/**
	 * Order matters: licenseTimerStart runs first and may throw LicenseViolatedException before
	 * anything is built, and the field is set before reloadSettings because that method only
	 * configures a non-null this.sshd.
	 */
	public synchronized void start() {
		if(terminated) {
			throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.serviceException.terminated"));
		}
		SshServer sshd = this.sshd;
		if(sshd != null) {
			throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.serviceException.alreadyStarted"));
		}
		// Set unlicensed timeout task, start of server acts as a ping
		this.licenseTimerStart();
		if(log.isDebugEnabled()) {
			log.debug("Starting server");
		}
		try {
			this.sshd = sshd = initServer();
			reloadSettings();
			try {
				sshd.start();
			} catch (IOException e) {
				throw new RuntimeException("Error starting sshd", e);
			}
		}catch(Exception e) {
			//If something has gone wrong and we are throwing exception it doesn't make sense for us to have that sshd
			this.sshd = null;
			try {
				// The local is null only if initServer itself threw.
				if(sshd != null) {
					sshd.stop();
				}
			}catch(IOException sshdError) {
				if(log.isErrorEnabled()) {
					log.error("Error stopping newly created server that failed to start correctly", sshdError);
				}
			}
			throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.serviceException.failedToStart"), e);
		}
		publishEvent(ServerEventType.START_STATE);
		if(log.isDebugEnabled()) {
			log.debug("Started server succesfully");
		}
	}

	public StartState getStartState() {
		//Synchronizing here could cause deadlock when notified from sshd
		final SshServer sshd = this.sshd;
		// STARTED needs a non-null field and isStarted, so the RELOAD event published inside
		// start, before sshd.start, carries STOPPED.
		boolean started = sshd != null && sshd.isStarted();
		return started ? StartState.STARTED : StartState.STOPPED;
	}

	/**
	 * Requires the client to have sent a guid; put overwrites any earlier session with that guid,
	 * which is why sessionClosed removes by matching value.
	 */
	private void clientInfoUpdated(final Session session, ClientInfo info) {
		final String guid = Objects.requireNonNull(info.getGuid());
		sessionsByGuid.put(guid, session);
		publishEvent(ServerEventType.CLIENT_INFO_UPDATE, info);
	}

	/**
	 * Throws clientNotFound when no session is registered under guid.
	 */
	public ClientInfo getClientInfo(String guid) {
		final Session session = sessionsByGuid.get(guid);
		if(session == null) {
			throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.proxy.error.clientNotFound", guid));
		}
		return getClientInfo(session);
	}

	/**
	 * Returns a fresh set built from active sessions; empty when stopped, not yet started, or when
	 * the sessions cannot be read during shutdown.
	 */
	public Set<ClientInfo> getClients() {
		//Synchronizing here could cause deadlock when notified from sshd
		final Set<ClientInfo> clients = new HashSet<>();
		final SshServer sshd = this.sshd;
		if(sshd == null) {
			return clients;
		}

		List<AbstractSession> activeSessions = null;
		try {
			//We need to be careful of NPE here as it can happen when shutting down and we have no valid way of synchronizing
			if(sshd != null && sshd.isStarted()) {
				activeSessions = sshd.getActiveSessions();
			}
		}catch(NullPointerException e) {
		}

		if(activeSessions == null) {
			return clients;
		}

		// Every listed session must carry a ClientInfo, otherwise getClientInfo throws out of this
		// method.
		for(AbstractSession session : activeSessions) {
			clients.add(getClientInfo(session));
		}
		return clients;
	}

	/**
	 * Static, which lets initServer pass it as CloudConnectServer::getClientInfo; throws instead
	 * of returning null when sessionCreated has not stored the attribute.
	 */
	static ClientInfo getClientInfo(Session session) {
		ClientInfo info = session.getAttribute(ClientInfoAttributeKey.INSTANCE);
		if(info == null) {
			throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.serviceException.noClientInfo", session.toString()));
		}
		return info;
	}

	/**
	 * Linear scan from From up to To exclusive, returning the first unclaimed port or null when
	 * all are taken. Example: From 2000, To 2003 with 2000 taken returns 2001; with 2000 to 2002
	 * taken returns null. Equal bounds give no ports at all.
	 */
	private Integer allocatePort(ClientInfo info) {
		final int portAllocationRangeFrom = this.portAllocationRangeFrom;
		final int portAllocationRangeTo = this.portAllocationRangeTo;

		for(int i=portAllocationRangeFrom; i<portAllocationRangeTo; i++) {
			if(allocatedPorts.putIfAbsent(i, info) == null) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Runs on the shared executor; the future completes exceptionally with a NullPointerException
	 * cause when no session is registered for guid.
	 */
	public CompletableFuture<String> getToken(String guid, String username, long expirationMsFromNow) {
		return CompletableFuture.supplyAsync(() -> {
			final Session session = Objects.requireNonNull(sessionsByGuid.get(guid));
			return CreateAuthTokenHandler.requestToken(session, username, expirationMsFromNow);
		}, executor);
	}

	/**
	 * Same lookup and failure as getToken, with no result value.
	 */
	public CompletableFuture<Void> syncUser(String guid, final User user) {
		return CompletableFuture.runAsync(() -> {
			final Session session = Objects.requireNonNull(sessionsByGuid.get(guid));
			SyncUserHandler.syncUser(session, user);
		}, executor);
	}


	/**
	 * The port to release is read from each forwarded port's local address.
	 */
	private void deallocatePorts(ClientInfo info) {
		for(ForwardedPort entry : info.getForwardedPorts()) {
			deallocatePort(entry.getLocalAddress().getPort(), info);
		}
	}

	private void deallocatePort(int port, ClientInfo info) {
		if(port > 0) {
			//Provide both key/value to ensure this deallocation was actually allocated to this ClientInfo
			if(!allocatedPorts.remove(port, info)) {
				if(log.isWarnEnabled()) {
					log.warn("Tried to deallocate port {} for client {} but it wasn't allocated to that client", port, info);
				}
			}
		}
	}

	/**
	 * Not synchronized and not applied here; the new values take effect at the next reloadSettings
	 * or start.
	 */
	public void setSettings(CloudConnectServerSettings settings) {
		this.settings = Objects.requireNonNull(settings);
	}

	public CloudConnectServerSettings getSettings() {
		return settings;
	}

	/**
	 * Matches on ClientInfo id, not guid; closes the first match, throws NotFoundException when
	 * none matches and notStarted when stopped.
	 */
	public void closeSession(String id) throws IOException {
		final SshServer sshd = this.sshd;
		if(sshd == null) {
			throw new TranslatableIllegalStateException(new TranslatableMessage("cloudConnect.serviceException.notStarted"));
		}
		for(Session session : sshd.getActiveSessions()) {
			ClientInfo info = getClientInfo(session);
			if(info.getId().equals(id)) {
				session.close();
				return;
			}
		}
		throw new NotFoundException();
	}

	private void publishEvent(ServerEventType type) {
		this.publishEvent(type, null);
	}

	/**
	 * getClients may not yet, or no longer, list the subject session, so the snapshot is patched:
	 * info is added for connect and info update and removed for disconnect. Those three types
	 * require non-null info; RELOAD and START_STATE pass null.
	 */
	private void publishEvent(ServerEventType type, ClientInfo info) {
		Set<ClientInfo> clients = this.getClients();
		if(type == ServerEventType.CLIENT_CONNECT ||
				type == ServerEventType.CLIENT_INFO_UPDATE) {
			if(!clients.contains(Objects.requireNonNull(info))) {
				clients.add(info); //Ensure it gets published
			}
		} else if(type == ServerEventType.CLIENT_DISCONNECT &&
				clients.contains(Objects.requireNonNull(info))){

			clients.remove(info);

		}

		this.eventPublisher.publishEvent(new CloudConnectServerEvent(this, type, clients, info));
	}

	/**
	 * Cancels any pending stop first, so at most one timer is scheduled. States 0 and 1 stop
	 * there. Otherwise runCount is compared, then incremented: calls with runCount 0, 1 and 2
	 * schedule a stop 10 minutes later, and the fourth call throws. runCount is never reset, and
	 * restart counts as a start.
	 */
	protected void licenseTimerStart() {
		if (unlicensedTimeoutTask != null) {
			unlicensedTimeoutTask.cancel(false);
		}
		switch (CloudConnectLicenseUtils.getLicenseState()) {
			case 0:
			case 1:
				// These license states do not need a timeout
				break;
			default:
				// After 3 starts throw licence violated exception
				final int maxRestart = 3;
				if (runCount++ >= maxRestart) {
					log.info("Too many unlicensed starts of Cloud Connect Server, only allowed {}", maxRestart);
					throw new LicenseViolatedException(new TranslatableMessage("cloudConnect.serviceException.serverLicenseFailure", maxRestart, 10));
				}
				final int timeout = 10;
				final TranslatableMessage durationMsg = DateUtils.getDuration(TimeUnit.MINUTES.toMillis(timeout));
				log.info("Unlicensed CloudConnect Server started, will automatically stop in {}", durationMsg.translate(Common.getTranslations()));
				// Schedule the stop
				unlicensedTimeoutTask = scheduledExecutor.schedule(() -> {
					log.warn("CloudConnect server trial period over, stopping...");
					try {
						// Runs on the scheduler thread and takes the lock through stop; a server
						// already stopped throws alreadyStopped, which is only logged here.
						stop();
					} catch (Exception e) {
						log.error("Failed to stop server", e);
					}
				}, timeout, TimeUnit.MINUTES);
				break;
		}
	}

}
