package com.serotonin.m2m2.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in core: this machine's network interfaces. */
public class HostUtils {
    /** The IPv4 addresses of the interfaces that are up, loopback ones only when asked for. */
    public static List<NICInfo> getLocalInet4Addresses(boolean includeLoopback) throws SocketException {
        List<NICInfo> result = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback() && !includeLoopback)
                continue;
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (a instanceof Inet4Address)
                    result.add(new NICInfo(ni.getName(), a));
        }
        return result;
    }

    public static class NICInfo {
        private final String interfaceName;
        private final InetAddress inetAddress;

        public NICInfo(String interfaceName, InetAddress inetAddress) {
            this.interfaceName = interfaceName;
            this.inetAddress = inetAddress;
        }

        public String getInterfaceName() {
            return interfaceName;
        }

        public InetAddress getInetAddress() {
            return inetAddress;
        }
    }
}
