package com.tallaren.mango.cloudConnect.server;

import org.apache.sshd.common.AttributeStore;

/**
 * An AttributeKey with the singleton instance to use for accessing the ClientInfo on the Session
 * object
 *
 */
class ClientInfoAttributeKey extends AttributeStore.AttributeKey<ClientInfo> {

    static ClientInfoAttributeKey INSTANCE = new ClientInfoAttributeKey();

    /**
     * The private constructor keeps INSTANCE as the only key, so every lookup reaches the same
     * attribute.
     */
    private ClientInfoAttributeKey() {
    }

}
