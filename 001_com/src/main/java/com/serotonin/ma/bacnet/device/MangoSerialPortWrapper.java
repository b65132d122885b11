/*
 * Adapts the platform serial port manager to bacnet4j's SerialPortWrapper. open asks the manager
 * for a port under the owner name, port id and baud rate, and takes the flow control, data bits,
 * stop bits and parity from the superclass getters. Both streams and close use the proxy returned
 * by open, which stays null until open has run.
 */
package com.serotonin.ma.bacnet.device;

import com.tallaren.mango.io.serial.SerialPortProxy;
import com.serotonin.bacnet4j.util.sero.SerialPortWrapper;
import com.serotonin.m2m2.Common;

import java.io.InputStream;
import java.io.OutputStream;

public class MangoSerialPortWrapper extends SerialPortWrapper {
    private String ownerName;
    private String commPortId;
    private int baudRate;

    /**
     * Set only by open; the stream getters dereference it.
     */
    private SerialPortProxy proxy;

    public MangoSerialPortWrapper(String ownerName, String commPortId, int baudRate) {
        this.ownerName = ownerName;
        this.commPortId = commPortId;
        this.baudRate = baudRate;
    }

    @Override
    public void close() throws Exception {
        Common.serialPortManager.close(proxy);
    }

    @Override
    public void open() throws Exception {
        proxy = Common.serialPortManager.open(ownerName, commPortId, baudRate, getFlowControlIn(), getFlowControlOut(), getDataBits(), getStopBits(),
                getParity());
    }

    @Override
    public InputStream getInputStream() {
        return proxy.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return proxy.getOutputStream();
    }

    public String getCommPortId() {
        return commPortId;
    }
}
