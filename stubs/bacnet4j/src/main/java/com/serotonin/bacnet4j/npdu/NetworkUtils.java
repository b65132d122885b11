package com.serotonin.bacnet4j.npdu;

import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.primitive.OctetString;

// Stand-in for the BACnet library's NetworkUtils (called members only). MAC strings are "a.b.c.d:port" for
// BACnet/IP (the port defaults to 47808) and a station number 0-255 for MS/TP.
public class NetworkUtils {
    public static Address toAddress(int networkNumber, String mac) {
        return new Address(networkNumber, toMac(mac));
    }

    private static byte[] toMac(String mac) {
        String s = mac == null ? "" : mac.trim();
        try {
            if (s.matches("\\d{1,3}"))
                return new byte[] { (byte) range(Integer.parseInt(s), 255) };
            String[] hostPort = s.split(":");
            String[] parts = hostPort[0].split("\\.");
            if (parts.length == 4 && hostPort.length <= 2) {
                int port = hostPort.length == 2 ? range(Integer.parseInt(hostPort[1]), 65535) : 0xBAC0;
                byte[] b = new byte[6];
                for (int i = 0; i < 4; i++)
                    b[i] = (byte) range(Integer.parseInt(parts[i]), 255);
                b[4] = (byte) (port >> 8);
                b[5] = (byte) port;
                return b;
            }
        } catch (NumberFormatException e) {
            // Reported below.
        }
        throw new IllegalArgumentException("Invalid MAC address: " + mac);
    }

    private static int range(int i, int max) {
        if (i < 0 || i > max)
            throw new NumberFormatException();
        return i;
    }

    public static String toString(OctetString mac) {
        byte[] b = mac.getBytes();
        if (b.length == 6)
            return (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF) + ":"
                    + (((b[4] & 0xFF) << 8) | (b[5] & 0xFF));
        return toDottedString(mac);
    }

    public static String toDottedString(OctetString mac) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.getBytes())
            sb.append(sb.length() == 0 ? "" : ".").append(b & 0xFF);
        return sb.toString();
    }
}
