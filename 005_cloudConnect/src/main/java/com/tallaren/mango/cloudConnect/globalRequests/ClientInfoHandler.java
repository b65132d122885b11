/*
 * Carries a client's identity and port-forwarding setup over a custom SSH global request, in both
 * directions. sendInfo writes the GUID, description, versions and forwarded ports, waits up to ten
 * seconds and turns the returned port numbers into localhost addresses. process reads the same
 * fields in the same order and fills a ClientInfo from the optional retriever. It then asks the
 * optional allocator for one port per entry, hands the result to the optional listener, and
 * replies with a status followed by the allocated ports. The field order in sendInfo and in
 * process must stay identical.
 */
package com.tallaren.mango.cloudConnect.globalRequests;

import com.tallaren.mango.cloudConnect.server.ClientInfo;
import com.tallaren.mango.cloudConnect.ssh.DefaultForwardedPort;
import com.tallaren.mango.cloudConnect.ssh.ForwardedPort;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.helpers.AbstractConnectionServiceRequestHandler;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the client-info@tallaren.com global request
 *
 */
public class ClientInfoHandler extends AbstractConnectionServiceRequestHandler {

    public static final String REQUEST_NAME = "client-info@tallaren.com";
    public static final byte[] REQUEST_NAME_BYTES = REQUEST_NAME.getBytes(StandardCharsets.US_ASCII);

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final PortAllocator portAllocator;
    private final InfoRetriever infoRetriever;
    private final InfoListener infoListener;

    public ClientInfoHandler(PortAllocator portAllocator, InfoRetriever infoRetriever, InfoListener infoListener) {
        this.portAllocator = portAllocator;
        this.infoRetriever = infoRetriever;
        this.infoListener = infoListener;
    }

    @Override
    public Result process(ConnectionService connectionService, String request, boolean wantReply, Buffer buffer)
            throws Exception {

        // Requests with any other name go to the superclass, so several handlers can be registered
        // side by side.
        if (!REQUEST_NAME.equals(request)) {
            return super.process(connectionService, request, wantReply, buffer);
        }

        Session session = connectionService.getSession();

        try {
            // Fields are read in exactly the order sendInfo writes them; a short or malformed
            // buffer throws and ends in the error reply below.
            String guid = buffer.getString();
            String instanceDescription = buffer.getString();
            String coreVersion = buffer.getString();
            String moduleVersion = buffer.getString();
            int numForwardedPorts = buffer.getInt();
            // A negative count leads to an EXCEPTION status reply; zero is accepted and yields an
            // empty port list.
            if (numForwardedPorts < 0) {
                throw new IllegalArgumentException("Invalid number of forwarded ports: " + numForwardedPorts);
            }

            ClientInfo info;
            if (this.infoRetriever == null) {
                info = new ClientInfo();
            } else {
                info = this.infoRetriever.retrieveInfo(session);
            }

            info.setGuid(guid);
            info.setInstanceDescription(instanceDescription);
            info.setCoreVersion(coreVersion);
            info.setModuleVersion(moduleVersion);

            List<ForwardedPort> forwardedPorts = new ArrayList<>();
            // Without an allocator the per-port entries are never read and the reply reports zero
            // ports.
            if (portAllocator != null) {
                for (int i = 0; i < numForwardedPorts; i++) {
                    String name = buffer.getString();
                    String hostName = buffer.getString();
                    int port = buffer.getInt();

                    Integer newPort = portAllocator.allocatePort(info);

                    // A null or non-positive port stops allocation for this and every later entry,
                    // so the accepted ports are always a prefix of the request; if the third of
                    // five allocations fails, two ports are returned.
                    if (newPort == null || newPort <= 0) {
                        break;
                    }
                    // The allocated port is paired with localhost, while the remote address keeps
                    // the host name and port the client sent.
                    SshdSocketAddress localAddress = new SshdSocketAddress("localhost", newPort);
                    SshdSocketAddress remoteAddress = new SshdSocketAddress(hostName, port);

                    ForwardedPort entry = new DefaultForwardedPort(name, localAddress, remoteAddress);
                    forwardedPorts.add(entry);
                }
            }

            info.setForwardedPorts(forwardedPorts);

            if (this.infoListener != null) {
                this.infoListener.infoUpdated(session, info);
            }

            if (log.isDebugEnabled()) {
                log.debug("Got {} global request, client info {}", REQUEST_NAME, info);
            }

            if (wantReply) {
                //Try to send a reply containing the new remote ports
                buffer = session.createBuffer(SshConstants.SSH_MSG_REQUEST_SUCCESS, 0);
                // Reply layout is status int, count int, then one allocated port per accepted
                // entry in request order, which is how sendInfo reads it back.
                buffer.putInt(GlobalRequestStatus.OK.value());
                buffer.putInt(forwardedPorts.size());
                for (ForwardedPort entry : forwardedPorts) {
                    buffer.putInt(entry.getLocalAddress().getPort());
                }
                session.writePacket(buffer);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Error processing global request " + REQUEST_NAME, e);
            }

            if (wantReply) {
                //Try to notify that there was an error
                GlobalRequestStatus status;
                if (e instanceof GlobalRequestException) {
                    status = ((GlobalRequestException) e).getStatus();
                } else {
                    status = GlobalRequestStatus.EXCEPTION;
                }

                // Failures also go out as a success message; the status int carries the failure,
                // and a GlobalRequestException keeps its own status, such as USER_NOT_FOUND.
                buffer = session.createBuffer(SshConstants.SSH_MSG_REQUEST_SUCCESS, 0);
                buffer.putInt(status.value());
                session.writePacket(buffer);
            }
        }
        // Replied is returned for every matching request, with or without wantReply, so the
        // framework sends no answer of its own.
        return Result.Replied;
    }

    /**
     * Sends this client's information to the server
     * @param session
     * @param info
     * @return The ports on the server that can be used to talk to the remote ports
     */
    public static List<SshdSocketAddress> sendInfo(Session session, ClientInfo info) {
        Buffer buffer = session.createBuffer(SshConstants.SSH_MSG_GLOBAL_REQUEST, 0);
        buffer.putBytes(REQUEST_NAME_BYTES);
        buffer.putBoolean(true); //Want reply
        buffer.putString(info.getGuid());
        buffer.putString(info.getInstanceDescription());
        buffer.putString(info.getCoreVersion());
        buffer.putString(info.getModuleVersion());

        List<ForwardedPort> forwardedPorts = info.getForwardedPorts();
        buffer.putInt(forwardedPorts.size());

        for (ForwardedPort entry : forwardedPorts) {
            SshdSocketAddress localAddress = entry.getLocalAddress();
            buffer.putString(entry.getName());
            buffer.putString(localAddress.getHostName());
            buffer.putInt(localAddress.getPort());
        }

        Buffer result;
        try {
            // Blocks for up to ten seconds; an I/O failure becomes a GlobalRequestException with
            // EXCEPTION status, and a null result is reported as NO_RESPONSE.
            result = session.request(REQUEST_NAME, buffer, 10L, TimeUnit.SECONDS);
        } catch (IOException e) {
            throw new GlobalRequestException(REQUEST_NAME, session, e);
        }
        if (result == null) {
            throw new GlobalRequestException(REQUEST_NAME, session, GlobalRequestStatus.NO_RESPONSE);
        }

        // A non-OK status here came from the server's error reply and is rethrown as
        // RemoteGlobalRequestException.
        GlobalRequestStatus response = GlobalRequestStatus.enumFor(result.getInt());
        if (response != GlobalRequestStatus.OK) {
            throw new RemoteGlobalRequestException(REQUEST_NAME, session, response);
        }

        int numPortsAllocated = result.getInt();

        List<SshdSocketAddress> remoteAddresses = new ArrayList<>(forwardedPorts.size());
        // Both limits cap the list at what was requested: sending three ports and getting two back
        // yields two addresses, matching the first two entries.
        for (int i = 0; i < numPortsAllocated && i < forwardedPorts.size(); i++) {
            remoteAddresses.add(new SshdSocketAddress("localhost", result.getInt()));
        }

        return remoteAddresses;
    }
}
