/*
 * Read-only source of server configuration, read by CloudConnectServer when it reloads its
 * settings.
 */
package com.tallaren.mango.cloudConnect.server;

import com.tallaren.mango.cloudConnect.ssh.AuthorizedKeys;
import com.tallaren.mango.cloudConnect.ssh.KnownHostsEntry;
import com.tallaren.mango.cloudConnect.ssh.PrivateKeyFile;
import com.tallaren.mango.util.exception.TranslatableRuntimeException;
import com.serotonin.m2m2.i18n.TranslatableMessage;

public interface CloudConnectServerSettings {

	boolean enabled();

	String bindAddress();

	String publicHostname();

	int port();

	int portAllocationRangeFrom();

	int portAllocationRangeTo();

	AuthorizedKeys authorizedKeys();

	PrivateKeyFile privateKey();

	/**
	 * Builds the entry clients use to trust this server from the public hostname (not the bind
	 * address), the port and the public key, rethrowing any failure as failedToLoadKeyPair.
	 */
	default KnownHostsEntry knownHostsEntry() {
		try {
			return new KnownHostsEntry(publicHostname(), port(), privateKey().loadPublic(), null);
		}catch(Exception e) {
			throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.serviceException.failedToLoadKeyPair"), e);
		}
	}
}
