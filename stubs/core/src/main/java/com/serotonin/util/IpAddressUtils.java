package com.serotonin.util;

/** Stand-in core: IPv4 address text. */
public class IpAddressUtils {
    /** The four bytes of a dotted IPv4 address; anything else is an IllegalArgumentException. */
    public static byte[] toIpAddress(String addr) {
        String[] parts = addr == null ? new String[0] : addr.trim().split("\\.", -1);
        if (parts.length != 4)
            throw new IllegalArgumentException("Invalid IP address: " + addr);
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            int n;
            try {
                n = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                n = -1;
            }
            if (n < 0 || n > 255)
                throw new IllegalArgumentException("Invalid IP address: " + addr);
            b[i] = (byte) n;
        }
        return b;
    }
}
