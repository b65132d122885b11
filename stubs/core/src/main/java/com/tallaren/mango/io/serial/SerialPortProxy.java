package com.tallaren.mango.io.serial;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in core: an open serial port, its streams and its owner (see SerialPortManager). */
public class SerialPortProxy {
    private final String commPortId;
    private final String owner;
    private final InputStream in;
    private final OutputStream out;
    private final Closeable link;

    SerialPortProxy(String commPortId, String owner, InputStream in, OutputStream out, Closeable link) {
        this.commPortId = commPortId;
        this.owner = owner;
        this.in = in;
        this.out = out;
        this.link = link;
    }

    public String getCommPortId() {
        return commPortId;
    }

    public String getOwner() {
        return owner;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    void close() throws IOException {
        link.close();
    }
}
