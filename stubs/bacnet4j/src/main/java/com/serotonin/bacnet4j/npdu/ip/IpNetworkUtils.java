package com.serotonin.bacnet4j.npdu.ip;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Stand-in for the BACnet library's IpNetworkUtils (called members only).
public class IpNetworkUtils {
    // The IPv4 addresses of the interfaces that are up and not loopback.
    public static List<InterfaceAddress> getLocalInterfaceAddresses() {
        List<InterfaceAddress> result = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback())
                    for (InterfaceAddress a : ni.getInterfaceAddresses())
                        if (a.getAddress() instanceof Inet4Address)
                            result.add(a);
            }
        } catch (SocketException e) {
            // No interfaces can be listed: none are given.
        }
        return result;
    }
}
