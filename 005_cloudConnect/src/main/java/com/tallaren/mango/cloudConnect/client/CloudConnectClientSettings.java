/*
 * Supplies the values CloudConnectClient reads. reloadSettings() uses acceptUnknownHosts,
 * knownHosts and privateKey, while connect() takes username, host and port to open the session.
 * connect() also builds the forwarded ports from webAddress, sshAddress and additionalAddresses,
 * and sends guid, description and versions as client info.
 */
package com.tallaren.mango.cloudConnect.client;

import com.tallaren.mango.cloudConnect.ssh.AuthorizedKeysEntry;
import com.tallaren.mango.cloudConnect.ssh.ForwardedPort;
import com.tallaren.mango.cloudConnect.ssh.KnownHosts;
import com.tallaren.mango.cloudConnect.ssh.PrivateKeyFile;
import com.tallaren.mango.util.exception.TranslatableRuntimeException;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import java.util.List;

import org.apache.sshd.common.util.net.SshdSocketAddress;

public interface CloudConnectClientSettings {

    boolean enabled();
    String username();
    String host();
    int port();
    SshdSocketAddress webAddress();
    SshdSocketAddress sshAddress();
    List<ForwardedPort> additionalAddresses();

    boolean acceptUnknownHosts();
    KnownHosts knownHosts();
    PrivateKeyFile privateKey();

    String guid();
    String instanceDescription();
    String coreVersion();
    String moduleVersion();

    /**
     * Pairs the public key loaded from the private key file with guid(); any failure to load it is
     * rethrown as a translatable runtime error.
     */
    default AuthorizedKeysEntry authorizedKeyEntry() {
        try {
            return new AuthorizedKeysEntry(privateKey().loadPublic(), guid());
        }catch(Exception e) {
            throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.serviceException.failedToLoadKeyPair"), e);
        }
    }
}
