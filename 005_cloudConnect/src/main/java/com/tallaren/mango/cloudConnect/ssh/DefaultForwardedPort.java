/*
 * Immutable holder for a named port forward, made of a local socket address and an optional remote
 * address.
 */
package com.tallaren.mango.cloudConnect.ssh;

import org.apache.sshd.common.util.net.SshdSocketAddress;

/**
 * implementation of a port to forward
 */
public class DefaultForwardedPort implements ForwardedPort {

    private final String name;
    private final SshdSocketAddress localAddress;
    private final SshdSocketAddress remoteAddress;

    /**
     * Leaves the remote address null, and getRemoteAddress then returns null.
     */
    public DefaultForwardedPort(String name, SshdSocketAddress localAddress) {
        this(name, localAddress, null);
    }

    /**
     * Stores the arguments as given, without null checks.
     */
    public DefaultForwardedPort(String name, SshdSocketAddress localAddress, SshdSocketAddress remoteAddress) {
        this.name = name;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
    }


    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public SshdSocketAddress getLocalAddress() {
        return this.localAddress;
    }

    @Override
    public SshdSocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }
}
