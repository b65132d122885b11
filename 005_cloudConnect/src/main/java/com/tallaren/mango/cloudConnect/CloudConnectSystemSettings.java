/*
 * Holds the cloudConnect module's system settings: their keys and defaults, validation of
 * submitted values, and read-only views that the proxy, client and server code query. The class is
 * a single instance registered in a static holder when it is constructed, and other code reaches
 * it through instance(). proxySettings(), clientSettings() and serverSettings() each return a new
 * inner-class view. Every getter on those views reads SystemSettingsDao when it is called, so
 * callers see the stored value at that moment rather than a copy. validateSettings checks only
 * some of the keys below. Keys without a case there pass through unchecked.
 */
package com.tallaren.mango.cloudConnect;

import com.tallaren.mango.cloudConnect.client.CloudConnectClientSettings;
import com.tallaren.mango.cloudConnect.proxy.CloudConnectProxySettings;
import com.tallaren.mango.cloudConnect.server.CloudConnectServerSettings;
import com.tallaren.mango.cloudConnect.ssh.AuthorizedKeys;
import com.tallaren.mango.cloudConnect.ssh.AuthorizedKeysFile;
import com.tallaren.mango.cloudConnect.ssh.ForwardedPort;
import com.tallaren.mango.cloudConnect.ssh.KnownHosts;
import com.tallaren.mango.cloudConnect.ssh.KnownHostsFile;
import com.tallaren.mango.cloudConnect.ssh.PemPrivateKey;
import com.tallaren.mango.cloudConnect.ssh.PrivateKeyFile;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.ICoreLicense;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.SystemSettingsDefinition;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.provider.Providers;

import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.sshd.common.util.net.SshdSocketAddress;

public class CloudConnectSystemSettings extends SystemSettingsDefinition {

	//Proxy Settings
	private static final String PROXY_ENABLED_SYSTEM_SETTING = "cloudConnect.proxy.enabled";
	private static final String PROXY_DOMAIN_SYSTEM_SETTING = "cloudConnect.proxy.proxyDomain";
	/**
	 * These keys are public so other code can read or write the same stored settings by name; the
	 * rest are used only inside this class.
	 */
	public static final String PROXY_REQUIRES_AUTHENTICATION_SYSTEM_SETTING = "cloudConnect.proxy.requiresAuthentication";
	public static final String PROXY_REQUIRES_PERMISSION_SYSTEM_SETTING = "cloudConnect.proxy.requiresPermission";
	public static final String PROXY_INJECT_AUTHENTICATION_TOKEN_SYSTEM_SETTING = "cloudConnect.proxy.injectAuthenticationToken";
	public static final String PROXY_FIXED_TOKEN_SYSTEM_SETTING = "cloudConnect.proxy.fixedToken";
	public static final String PROXY_FIXED_USERNAME_SYSTEM_SETTING = "cloudConnect.proxy.fixedUsername";
	public static final String PROXY_SYNC_USER_SYSTEM_SETTING = "cloudConnect.proxy.syncUser";
	public static final String PROXY_SYNC_USER_PASSWORD_SYSTEM_SETTING = "cloudConnect.proxy.syncUserPassword";
	public static final String PROXY_SERVE_STATIC_RESOURCES_SYSTEM_SETTING = "cloudConnect.proxy.serveStaticResources";
	
	//Client Settings
	private static final String CLIENT_ENABLED_SYSTEM_SETTING = "cloudConnect.client.enabled";
	private static final String CLIENT_USERNAME_SYSTEM_SETTING = "cloudConnect.client.username";
	private static final String CLIENT_HOST_SYSTEM_SETTING = "cloudConnect.client.host";
	private static final String CLIENT_PORT_SYSTEM_SETTING = "cloudConnect.client.port";
	/**
	 * The key string is used exactly as written, so existing stored values are found under this
	 * spelling; changing it would detach them.
	 */
	private static final String CLIENT_ACCEPT_UNKNOWN_HOSTS_SYSTEM_SETTING = "cloudConnect.client.acceptUnkownHosts";
	private static final String CLIENT_KNOWN_HOSTS_PATH_SYSTEM_SETTING = "cloudConnect.client.knownHostsPath";
	private static final String CLIENT_PRIVATE_KEY_PATH_SYSTEM_SETTING = "cloudConnect.client.privateKeyPath";
	private static final String CLIENT_FORWARD_WEB_ENABLED_SYSTEM_SETTING = "cloudConnect.client.forward.web.enabled";
	private static final String CLIENT_FORWARD_WEB_HOST_SYSTEM_SETTING = "cloudConnect.client.forward.web.host";
	private static final String CLIENT_FOWARD_WEB_PORT_SYSTEM_SETTING = "cloudConnect.client.forward.web.port";
	private static final String CLIENT_FORWARD_SSH_ENABLED_SYSTEM_SETTING = "cloudConnect.client.forward.ssh.enabled";
	private static final String CLIENT_FOWARD_SSH_HOST_SYSTEM_SETTING = "cloudConnect.client.forward.ssh.host";
	private static final String CLIENT_FOWARD_SSH_PORT_SYSTEM_SETTING = "cloudConnect.client.forward.ssh.port";
	
	//Server Settings
	private static final String SERVER_ENABLED_SYSTEM_SETTING = "cloudConnect.server.enabled";
	private static final String SERVER_BIND_SYSTEM_SETTING = "cloudConnect.server.bind";
	private static final String SERVER_PORT_SYSTEM_SETTING = "cloudConnect.server.port";
	private static final String SERVER_AUTHORIZED_KEYS_PATH_SYSTEM_SETTING = "cloudConnect.server.authorizedKeysPath";
	private static final String SERVER_PRIVATE_KEY_PATH_SYSTEM_SETTING = "cloudConnect.server.privateKeyPath";
	/**
	 * Together with the next key this gives the server's allocation range, 37000 to 37200 by
	 * default; each bound is validated only as a port on its own.
	 */
	private static final String SERVER_PORT_ALLOCATION_RANGE_FROM_SYSTEM_SETTING = "cloudConnect.server.portAllocationRange.from";
	private static final String SERVER_PORT_ALLOCATION_RANGE_TO_SYSTEM_SETTING = "cloudConnect.server.portAllocationRange.to";
	
	/**
	 * Holds the one instance created; until the constructor runs, instance() returns null.
	 */
	private static final AtomicReference<CloudConnectSystemSettings> INSTANCE_HOLDER = new AtomicReference<>();
	
	/**
	 * Returns the registered instance, or null if none has been constructed yet.
	 */
	public static CloudConnectSystemSettings instance() {
		return INSTANCE_HOLDER.get();
	}
	
	/**
	 * compareAndSet from null makes registration atomic, so a second construction, even from
	 * another thread, throws IllegalStateException and leaves the first instance in place.
	 */
	public CloudConnectSystemSettings() {
		if (!INSTANCE_HOLDER.compareAndSet(null, this)) {
			throw new IllegalStateException(getClass() + " instantiated more than once");
		}
	}

	@Override
	public String getDescriptionKey() {
		return "cloudConnect.description";
	}

	@Override
	public String getSectionJspPath() {
		// Returns null, meaning no JSP section path is supplied for these settings.
		return null;
	}
	
	@Override
	public Map<String, Object> getDefaultValues() {
		// A new map is built on each call, so callers may change it without affecting later calls.
		HashMap<String, Object> defaults = new HashMap<String, Object>();
		
		defaults.put(PROXY_ENABLED_SYSTEM_SETTING, false);
		defaults.put(PROXY_DOMAIN_SYSTEM_SETTING, "proxy-domain.example");
		defaults.put(PROXY_REQUIRES_AUTHENTICATION_SYSTEM_SETTING, true);
		// The default permission string is "superadmin"; requiresPermission() passes whatever is
		// stored through Permissions.explodePermissionGroups.
		defaults.put(PROXY_REQUIRES_PERMISSION_SYSTEM_SETTING, "superadmin");
		defaults.put(PROXY_INJECT_AUTHENTICATION_TOKEN_SYSTEM_SETTING, false);
		defaults.put(PROXY_FIXED_TOKEN_SYSTEM_SETTING, "");
		defaults.put(PROXY_FIXED_USERNAME_SYSTEM_SETTING, "");
		defaults.put(PROXY_SYNC_USER_SYSTEM_SETTING, false);
		defaults.put(PROXY_SYNC_USER_PASSWORD_SYSTEM_SETTING, false);
		defaults.put(PROXY_SERVE_STATIC_RESOURCES_SYSTEM_SETTING, false);
		
		defaults.put(CLIENT_ENABLED_SYSTEM_SETTING, false);
		defaults.put(CLIENT_USERNAME_SYSTEM_SETTING, "mango");
		defaults.put(CLIENT_HOST_SYSTEM_SETTING, "localhost");
		defaults.put(CLIENT_PORT_SYSTEM_SETTING, 9005);
		defaults.put(CLIENT_FORWARD_WEB_ENABLED_SYSTEM_SETTING, true); 
		defaults.put(CLIENT_FORWARD_WEB_HOST_SYSTEM_SETTING, "localhost"); 
		// Defaults the forwarded web port to the environment's "web.port" property, or 8080 when
		// that property is not set, so the web tunnel targets this instance's own HTTP port.
		defaults.put(CLIENT_FOWARD_WEB_PORT_SYSTEM_SETTING, Common.envProps.getInt("web.port", 8080)); 
		defaults.put(CLIENT_FORWARD_SSH_ENABLED_SYSTEM_SETTING, true); 
		defaults.put(CLIENT_FOWARD_SSH_HOST_SYSTEM_SETTING, "localhost"); 
		defaults.put(CLIENT_FOWARD_SSH_PORT_SYSTEM_SETTING, 2222);
		defaults.put(CLIENT_ACCEPT_UNKNOWN_HOSTS_SYSTEM_SETTING, false);
		defaults.put(CLIENT_KNOWN_HOSTS_PATH_SYSTEM_SETTING, "known_hosts");
		defaults.put(CLIENT_PRIVATE_KEY_PATH_SYSTEM_SETTING, "client_private_key");
		
		defaults.put(SERVER_ENABLED_SYSTEM_SETTING, false);
		// An empty bind address is the default, and validation accepts it.
		defaults.put(SERVER_BIND_SYSTEM_SETTING, "");
		defaults.put(SERVER_PORT_SYSTEM_SETTING, 9005);
		defaults.put(SERVER_AUTHORIZED_KEYS_PATH_SYSTEM_SETTING, "authorized_keys");
		defaults.put(SERVER_PRIVATE_KEY_PATH_SYSTEM_SETTING, "server_private_key");
		defaults.put(SERVER_PORT_ALLOCATION_RANGE_FROM_SYSTEM_SETTING, 37000);
		defaults.put(SERVER_PORT_ALLOCATION_RANGE_TO_SYSTEM_SETTING, 37200);
		
		return defaults;
	}
	
	/**
	 * Returns null for every key and code; none of these settings is converted between integer
	 * values and codes.
	 */
	@Override
	public Integer convertToValueFromCode(String key, String code) {
		return null;
	}

	@Override
	public String convertToCodeFromValue(String key, Integer value) {
		return null;
	}

	@Override
	public void validateSettings(Map<String, Object> settings, ProcessResult response) {
		// Each submitted entry is checked on its own, and messages accumulate in response rather
		// than stopping at the first error.
		for (Map.Entry<String, Object> entry : settings.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// A non-String value leaves strValue null and a non-Number leaves intValue null, so a
			// wrong type fails the check for its key. For example, the string "9005" sent for a
			// port is reported as not greater than zero.
			String strValue = (value instanceof String) ? (String)value : null;
			// intValue() truncates fractions, so 9005.7 is checked as 9005.
			Integer intValue = (value instanceof Number) ? ((Number)value).intValue() : null;
			
			switch(key) {
			case CLIENT_USERNAME_SYSTEM_SETTING:
			case CLIENT_HOST_SYSTEM_SETTING:
			case CLIENT_FORWARD_WEB_HOST_SYSTEM_SETTING:
			case CLIENT_FOWARD_SSH_HOST_SYSTEM_SETTING:
				// Rejects a missing, non-String or empty value, which covers both hosts and the
				// client username.
				if (strValue == null || strValue.isEmpty()) {
					response.addContextualMessage(key, "validate.invalidValue", new Object[0]);
				}
				break;
				
			case CLIENT_PORT_SYSTEM_SETTING:
			case CLIENT_FOWARD_WEB_PORT_SYSTEM_SETTING:
			case CLIENT_FOWARD_SSH_PORT_SYSTEM_SETTING:
			case SERVER_PORT_ALLOCATION_RANGE_FROM_SYSTEM_SETTING:
			case SERVER_PORT_ALLOCATION_RANGE_TO_SYSTEM_SETTING:
			case SERVER_PORT_SYSTEM_SETTING:
				// Ports must lie in 1 to 65535. A value of 0 gets validate.greaterThanZero, and
				// 70000 gets validate.lessThanOrEqualTo with 65535 as the message argument.
				if (intValue == null || intValue <= 0) {
					response.addContextualMessage(key, "validate.greaterThanZero", new Object[0]);
				}else if (intValue > 65535) {
					response.addContextualMessage(key, "validate.lessThanOrEqualTo", new Object[] {65535});
				}
				break;
				
			case SERVER_BIND_SYSTEM_SETTING:
				// Unlike the host keys, the bind address may be empty; only a missing or
				// non-String value is reported.
				if (strValue == null) {
					response.addContextualMessage(key, "validate.invalidValue", new Object[0]);
				}
				break;
				
			case CLIENT_KNOWN_HOSTS_PATH_SYSTEM_SETTING:
			case CLIENT_PRIVATE_KEY_PATH_SYSTEM_SETTING:
			case SERVER_AUTHORIZED_KEYS_PATH_SYSTEM_SETTING:
			case SERVER_PRIVATE_KEY_PATH_SYSTEM_SETTING:
				// Key and known-hosts paths are relative to the module data directory and are
				// normalized before checking. An existing path must not be a directory, and a path
				// that does not yet exist is acceptable only if its parent directory exists. For
				// example, "keys/client_private_key" with no "keys" directory gets
				// validate.directoryDoesNotExist.
				Path path = getModule().moduleDataPath().resolve(strValue).normalize();
				if (Files.exists(path)) {
					if (Files.isDirectory(path)) {
						response.addContextualMessage(key, "validate.pathIsDirectory", new Object[0]);
					}
				} else if (!Files.isDirectory(path.getParent())) {
					response.addContextualMessage(key, "validate.directoryDoesNotExist", new Object[0]);
				}
			}
		}
	}
	
	/**
	 * Each call returns a fresh view. Nothing is cached, so holding a view still reflects later
	 * changes to the settings.
	 */
	public CloudConnectProxySettings proxySettings() {
		return new CloudConnectProxySystemSettings();
	}
	
	public CloudConnectServerSettings serverSettings() {
		return new CloudConnectServerSystemSettings();
	}
	
	public CloudConnectClientSettings clientSettings() {
		return new CloudConnectClientSystemSettings();
	}
	
	/**
	 * Each method here reads its setting at the time it is called.
	 */
	private class CloudConnectProxySystemSettings implements CloudConnectProxySettings {
		@Override
		public String proxyDomain() {
			// IDN.toASCII converts an internationalized domain to its ASCII form (an all-ASCII
			// name such as the default is returned unchanged) and throws IllegalArgumentException
			// if the stored value is not a valid domain.
			return IDN.toASCII(SystemSettingsDao.instance.getValue(PROXY_DOMAIN_SYSTEM_SETTING));
		}

		@Override
		public boolean enabled() {
			return SystemSettingsDao.instance.getBooleanValue(PROXY_ENABLED_SYSTEM_SETTING);
		}

		@Override
		public boolean requiresAuthentication() {
			return SystemSettingsDao.instance.getBooleanValue(PROXY_REQUIRES_AUTHENTICATION_SYSTEM_SETTING);
		}

		@Override
		public Set<String> requiresPermission() {
			// The stored permission string, "superadmin" by default, is turned into a set by
			// Permissions.explodePermissionGroups.
			return Permissions.explodePermissionGroups(SystemSettingsDao.instance.getValue(PROXY_REQUIRES_PERMISSION_SYSTEM_SETTING));
		}

		@Override
		public boolean injectAuthenticationToken() {
			return SystemSettingsDao.instance.getBooleanValue(PROXY_INJECT_AUTHENTICATION_TOKEN_SYSTEM_SETTING);
		}

		@Override
		public String fixedToken() {
			return SystemSettingsDao.instance.getValue(PROXY_FIXED_TOKEN_SYSTEM_SETTING);
		}
		
		@Override
		public String fixedUsername() {
			return SystemSettingsDao.instance.getValue(PROXY_FIXED_USERNAME_SYSTEM_SETTING);
		}
		
		@Override
		public boolean syncUser() {
			return SystemSettingsDao.instance.getBooleanValue(PROXY_SYNC_USER_SYSTEM_SETTING);
		}
		
		@Override
		public boolean serveStaticResources() {
			return SystemSettingsDao.instance.getBooleanValue(PROXY_SERVE_STATIC_RESOURCES_SYSTEM_SETTING);
		}

		@Override
		public boolean webSocketProxyEnabled() {
			// Fixed at true; there is no stored setting for this option.
			return true;
		}

		@Override
		public boolean syncUserPassword() {
			return SystemSettingsDao.instance.getBooleanValue(PROXY_SYNC_USER_PASSWORD_SYSTEM_SETTING);
		}
	}
	
	/**
	 * The key and known-hosts objects are created once per view, but their file paths come from
	 * suppliers. The path is therefore resolved from the current setting whenever a supplier is
	 * called, not when the view is built.
	 */
	private class CloudConnectClientSystemSettings implements CloudConnectClientSettings {

		private final PrivateKeyFile privateKey = new PemPrivateKey(() -> {
			// Resolves the configured name against the module data directory, matching the path
			// that validateSettings checked.
			return getModule().moduleDataPath().resolve(SystemSettingsDao.instance.getValue(CLIENT_PRIVATE_KEY_PATH_SYSTEM_SETTING));
		});
		
		private final KnownHosts knownHosts= new KnownHostsFile(() -> {
			return getModule().moduleDataPath().resolve(SystemSettingsDao.instance.getValue(CLIENT_KNOWN_HOSTS_PATH_SYSTEM_SETTING));
		});
		
		@Override
		public PrivateKeyFile privateKey() {
			return privateKey;
		}

		@Override
		public KnownHosts knownHosts() {
			return knownHosts;
		}

		@Override
		public boolean enabled() {
			return SystemSettingsDao.instance.getBooleanValue(CLIENT_ENABLED_SYSTEM_SETTING);
		}

		@Override
		public String username() {
			return SystemSettingsDao.instance.getValue(CLIENT_USERNAME_SYSTEM_SETTING);
		}

		@Override
		public String host() {
			return SystemSettingsDao.instance.getValue(CLIENT_HOST_SYSTEM_SETTING);
		}

		@Override
		public int port() {
			return SystemSettingsDao.instance.getIntValue(CLIENT_PORT_SYSTEM_SETTING);
		}

		@Override
		public SshdSocketAddress webAddress() {
			// Returns null when web forwarding is disabled; otherwise the stored host and port,
			// localhost and the web port by default.
			if(!SystemSettingsDao.instance.getBooleanValue(CLIENT_FORWARD_WEB_ENABLED_SYSTEM_SETTING)) {
				return null;
			}else {
				return new SshdSocketAddress(
						SystemSettingsDao.instance.getValue(CLIENT_FORWARD_WEB_HOST_SYSTEM_SETTING),
						SystemSettingsDao.instance.getIntValue(CLIENT_FOWARD_WEB_PORT_SYSTEM_SETTING));
			}
		}

		@Override
		public SshdSocketAddress sshAddress() {
			// Returns null when SSH forwarding is disabled; otherwise the stored host and port,
			// localhost:2222 by default.
			if(!SystemSettingsDao.instance.getBooleanValue(CLIENT_FORWARD_SSH_ENABLED_SYSTEM_SETTING)) {
				return null;
			}else {
				return new SshdSocketAddress(
						SystemSettingsDao.instance.getValue(CLIENT_FOWARD_SSH_HOST_SYSTEM_SETTING),
						SystemSettingsDao.instance.getIntValue(CLIENT_FOWARD_SSH_PORT_SYSTEM_SETTING));
			}
		}
		
		@Override
		public List<ForwardedPort> additionalAddresses() {
			// No extra forwarded ports are configured, so this always returns an empty, immutable
			// list.
			return Collections.emptyList();
		}
		
		@Override
		public String guid() {
			// The GUID comes from the core license provider, not from these settings.
			return Providers.get(ICoreLicense.class).getGuid();
		}

		@Override
		public String instanceDescription() {
			// Reads a core setting that is not among this class's keys, so it has no default here.
			return SystemSettingsDao.instance.getValue("instanceDescription");
		}

		@Override
		public String coreVersion() {
			// Reports the core module's version, whereas moduleVersion() reports this settings
			// definition's own module.
			return ModuleRegistry.getCoreModule().getVersion().toString();
		}

		@Override
		public String moduleVersion() {
			return getModule().getVersion().toString();
		}

		@Override
		public boolean acceptUnknownHosts() {
			return SystemSettingsDao.instance.getBooleanValue(CLIENT_ACCEPT_UNKNOWN_HOSTS_SYSTEM_SETTING);
		}
	}
	
	/**
	 * As with the client view, the private key and authorized-keys paths are resolved through
	 * suppliers from the current settings under the module data directory.
	 */
	private class CloudConnectServerSystemSettings implements CloudConnectServerSettings {
		
		private final PrivateKeyFile privateKey = new PemPrivateKey(() -> {
			return getModule().moduleDataPath().resolve(SystemSettingsDao.instance.getValue(SERVER_PRIVATE_KEY_PATH_SYSTEM_SETTING));
		});
		
		private final AuthorizedKeys authorizedKeys = new AuthorizedKeysFile(() -> {
			return getModule().moduleDataPath().resolve(SystemSettingsDao.instance.getValue(SERVER_AUTHORIZED_KEYS_PATH_SYSTEM_SETTING));
		});
		
		@Override
		public PrivateKeyFile privateKey() {
			return privateKey;
		}

		@Override
		public AuthorizedKeys authorizedKeys() {
			return authorizedKeys;
		}

		@Override
		public boolean enabled() {
			return SystemSettingsDao.instance.getBooleanValue(SERVER_ENABLED_SYSTEM_SETTING);
		}

		@Override
		public int port() {
			return SystemSettingsDao.instance.getIntValue(SERVER_PORT_SYSTEM_SETTING);
		}

		@Override
		public String bindAddress() {
			// May return the empty default; validation allows an empty bind address.
			return SystemSettingsDao.instance.getValue(SERVER_BIND_SYSTEM_SETTING);
		}

		@Override
		public int portAllocationRangeFrom() {
			return SystemSettingsDao.instance.getIntValue(SERVER_PORT_ALLOCATION_RANGE_FROM_SYSTEM_SETTING);
		}

		@Override
		public int portAllocationRangeTo() {
			return SystemSettingsDao.instance.getIntValue(SERVER_PORT_ALLOCATION_RANGE_TO_SYSTEM_SETTING);
		}

		@Override
		public String publicHostname() {
			// Reads the core "publicHostname" setting. Only a null value triggers the fallback, so
			// a stored empty string is returned as it is.
			String hostname = SystemSettingsDao.instance.getValue("publicHostname");
			if (hostname == null) {
				try {
					// Falls back to the local machine's host name, and to an empty string if that
					// lookup throws UnknownHostException.
					hostname = InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					hostname = "";
				}
			}
			return hostname;
		}
	}
}
