/*
 * Gives the PakBus testing utility a TCP connection. The constructor only stores the address, port
 * and timeout. When the base class asks for streams, a socket is opened using the timeout as both
 * connect and read timeout, and its streams are handed to the PakBus Network. Shutdown closes that
 * socket.
 */
package com.tallaren.mango.pakbus.dwr;

import com.campbellsci.pakbus.Network;
import com.tallaren.mango.pakbus.DataloggerConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PakBusIpUtility extends PakBusUtility {
    private String inetAddress;
    private int port;
    private int timeout;
    private Socket socket;

    public PakBusIpUtility(short networkAddress, DataloggerConfiguration loggerConfiguration, long networkPollPeriod,
            String inetAddress, int port, int timeout) throws IOException {
        super(networkAddress, loggerConfiguration, networkPollPeriod);
        this.inetAddress = inetAddress;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    protected void setNetworkStreams(Network network) throws Exception {
        socket = new Socket();
        socket.setSoTimeout(timeout);
        socket.connect(new InetSocketAddress(inetAddress, port), timeout);
        if (!socket.isConnected()) {
            socket.close();
            throw new Exception("Socket connection failed.");
        }

        network.set_io_streams(socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    protected void shutdownNetworkImpl() throws Exception {
        socket.close();
    }
}
