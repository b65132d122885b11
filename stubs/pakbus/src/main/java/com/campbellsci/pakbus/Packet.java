// Stand-in for the PakBus library's Packet (called members only): the raw bytes of a table definitions reply.
package com.campbellsci.pakbus;

public class Packet {
    final byte[] bytes;

    Packet(byte[] bytes) {
        this.bytes = bytes;
    }
}
