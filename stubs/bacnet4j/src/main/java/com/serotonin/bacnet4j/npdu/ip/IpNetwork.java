/*
 * initialize requires the bind address to resolve to IPv4 and the broadcast address to resolve,
 * then builds the local address from the bind address and port. terminate clears that address,
 * after which foreign-device registration fails.
 */
package com.serotonin.bacnet4j.npdu.ip;

import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.npdu.Network;
import com.serotonin.bacnet4j.npdu.NetworkIdentifier;
import com.serotonin.bacnet4j.npdu.NetworkUtils;
import com.serotonin.bacnet4j.type.constructed.Address;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Stand-in for the BACnet library's IpNetwork (called members only). In-process: no socket is opened; devices on
// the same port and broadcast address hear each other, each at its bind address and port.
public class IpNetwork extends Network {
    private static final Log LOG = LogFactory.getLog(IpNetwork.class);

    private final int port;
    private final String localBindAddress;
    private final String broadcastAddress;
    private volatile Address localAddress;

    IpNetwork(int port, String localBindAddress, String broadcastAddress, int localNetworkNumber) {
        super(localNetworkNumber);
        if (port < 0 || port > 65535)
            throw new IllegalArgumentException("Invalid port: " + port);
        this.port = port;
        this.localBindAddress = localBindAddress;
        this.broadcastAddress = broadcastAddress;
    }

    @Override
    public NetworkIdentifier getNetworkIdentifier() {
        return new IpNetworkIdentifier(port, localBindAddress);
    }

    @Override
    public String getBroadcastDomain() {
        return "ip/" + broadcastAddress + ":" + port;
    }

    @Override
    public Address getLocalAddress() {
        return localAddress;
    }

    @Override
    public void initialize() throws Exception {
        InetAddress bind = InetAddress.getByName(localBindAddress);
        if (!(bind instanceof Inet4Address))
            throw new IllegalArgumentException("Not an IPv4 bind address: " + localBindAddress);
        InetAddress.getByName(broadcastAddress);
        localAddress = NetworkUtils.toAddress(getLocalNetworkNumber(), bind.getHostAddress() + ":" + port);
    }

    @Override
    public void terminate() {
        localAddress = null;
    }

    // The stand-in network acknowledges the registration of any resolvable BBMD address.
    public void registerAsForeignDevice(InetSocketAddress addr, int timeToLive) throws BACnetException {
        if (localAddress == null)
            throw new BACnetException("Network is not initialized");
        if (addr.isUnresolved())
            throw new BACnetException("Cannot resolve BBMD address " + addr.getHostString());
        if (timeToLive < 1)
            throw new BACnetException("Invalid time to live: " + timeToLive);
        LOG.info("Registered as foreign device with BBMD " + addr + " for " + timeToLive + " s");
    }
}
