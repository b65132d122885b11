package com.serotonin.bacnet4j.util.sero;

import java.io.InputStream;
import java.io.OutputStream;

// Stand-in for the BACnet library's SerialPortWrapper (called members only): the serial port an MS/TP
// node opens. Line settings default to 8 data bits, 1 stop bit, no parity, no flow control.
public abstract class SerialPortWrapper {
    public abstract void open() throws Exception;

    public abstract void close() throws Exception;

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    public abstract String getCommPortId();

    public int getFlowControlIn() {
        return 0;
    }

    public int getFlowControlOut() {
        return 0;
    }

    public int getDataBits() {
        return 8;
    }

    public int getStopBits() {
        return 1;
    }

    public int getParity() {
        return 0;
    }
}
