package com.tallaren.mango.cloudConnect.server;

import com.tallaren.mango.cloudConnect.ssh.ForwardedPort;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.forward.ForwardingFilter;
import org.apache.sshd.server.forward.TcpForwardingFilter;

/**
 * This {@link ForwardingFilter} only allows remote port forwarding (ssh -R) and only on the source address localhost
 *
 */
public class CloudConnectForwardingFilter implements ForwardingFilter {

    @Override
    public boolean canForwardAgent(Session session, String requestType) {
        return false; // do not allow agent forwarding
    }

    @Override
    public boolean canForwardX11(Session session, String requestType) {
        return false; // do not allow X11 forwarding
    }

    /**
     * A listener is allowed only on localhost and only on a port the client has configured. For
     * example, localhost:9000 is accepted only if some ForwardedPort's local port is 9000.
     */
    @Override
    public boolean canListen(SshdSocketAddress address, Session session) {
        // check the local address
        if(!"localhost".equals(address.getHostName())) {
            return false;
        }

        // check that the port is one that is defined
        int port = address.getPort();

        // ClientInfo comes from this SSH session, so each client can listen only on its own ports.
        // An empty list allows none.
        ClientInfo clientInfo = CloudConnectServer.getClientInfo(session);
        for(ForwardedPort fp : clientInfo.getForwardedPorts()) {
            if(port == fp.getLocalAddress().getPort()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canConnect(TcpForwardingFilter.Type type, SshdSocketAddress address, Session session) {
        return false; // do not allow connections
    }

}
