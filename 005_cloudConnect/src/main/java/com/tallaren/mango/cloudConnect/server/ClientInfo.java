package com.tallaren.mango.cloudConnect.server;

import com.tallaren.mango.cloudConnect.ssh.ForwardedPort;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * What the server knows of one connected client (one SSH session): where it connects from, what it sent in its
 * client-info request and the ports forwarded for it. Fields change while the record sits in sets and maps, so
 * equality stays identity.
 */
public class ClientInfo {

	private final String id = UUID.randomUUID().toString();
	private final Date dateConnected = new Date();
	private volatile String guid;
	private volatile String instanceDescription;
	private volatile String coreVersion;
	private volatile String moduleVersion;
	private volatile List<ForwardedPort> forwardedPorts = Collections.emptyList();
	private volatile String ipAddress;
	private volatile String clientVersion;
	private volatile boolean authenticated;

	public String getId() {
		return id;
	}

	public Date getDateConnected() {
		return dateConnected;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getInstanceDescription() {
		return instanceDescription;
	}

	public void setInstanceDescription(String instanceDescription) {
		this.instanceDescription = instanceDescription;
	}

	public String getCoreVersion() {
		return coreVersion;
	}

	public void setCoreVersion(String coreVersion) {
		this.coreVersion = coreVersion;
	}

	public String getModuleVersion() {
		return moduleVersion;
	}

	public void setModuleVersion(String moduleVersion) {
		this.moduleVersion = moduleVersion;
	}

	/**
	 * Never null: empty until the client has sent its info.
	 */
	public List<ForwardedPort> getForwardedPorts() {
		return forwardedPorts;
	}

	public void setForwardedPorts(List<ForwardedPort> forwardedPorts) {
		this.forwardedPorts = forwardedPorts == null ? Collections.emptyList() : forwardedPorts;
	}

	/**
	 * The forward of the client's web port (named "web"), or null.
	 */
	public ForwardedPort getWebForwardedPort() {
		for (ForwardedPort port : forwardedPorts) {
			if ("web".equals(port.getName())) {
				return port;
			}
		}
		return null;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	@Override
	public String toString() {
		return "ClientInfo [id=" + id + ", guid=" + guid + ", ipAddress=" + ipAddress + ", clientVersion="
				+ clientVersion + ", authenticated=" + authenticated + ", forwardedPorts=" + forwardedPorts.size() + "]";
	}
}
