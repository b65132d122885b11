/*
 * Describes a named forward between a local and a remote SSH socket address.
 */
package com.tallaren.mango.cloudConnect.ssh;

import org.apache.sshd.common.util.net.SshdSocketAddress;

public interface ForwardedPort {
    String getName();
    SshdSocketAddress getLocalAddress();
    SshdSocketAddress getRemoteAddress();
}
