package com.tallaren.mango.io.serial;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.serotonin.m2m2.Common;

/**
 * Stand-in core: the serial port manager (Common.serialPortManager). There are no serial ports here: the
 * core setting serial.ports in env.properties maps port names to TCP addresses on this machine, for example
 * serial.ports=COM1=127.0.0.1:6786,COM2=127.0.0.1:6787, and a mapped port is a connection to that address.
 * A port may instead be mapped to a shared in-memory line, for example serial.ports=COM2=line:bus1,COM3=line:bus1:
 * as on an RS-485 bus, what one open port of the line writes is read by every other open port of the line.
 * An unmapped port is an in-memory pipe: what is written to it comes back from it. The line settings (baud
 * rate, flow control, data bits, stop bits, parity) have no meaning on these links and are not used.
 */
public class SerialPortManager {
    private final Map<String, SerialPortProxy> open = new HashMap<>();
    private final Map<String, List<OutputStream>> lines = new HashMap<>();

    public synchronized SerialPortProxy open(String owner, String commPortId, int baudRate, int flowControlIn,
            int flowControlOut, int dataBits, int stopBits, int parity) throws SerialPortException {
        if (commPortId == null || commPortId.trim().isEmpty())
            throw new SerialPortException("No serial port given");
        if (open.containsKey(commPortId))
            throw new SerialPortException("Serial port " + commPortId + " is in use by " + open.get(commPortId).getOwner());
        String address = mappedPorts().get(commPortId);
        SerialPortProxy proxy;
        try {
            if (address == null) {
                Pipe pipe = Pipe.open();
                proxy = new SerialPortProxy(commPortId, owner, Channels.newInputStream(pipe.source()),
                        Channels.newOutputStream(pipe.sink()), () -> {
                            pipe.sink().close();
                            pipe.source().close();
                        });
            } else if (address.startsWith("line:")) {
                proxy = joinLine(commPortId, owner, address.substring(5));
            } else {
                int colon = address.lastIndexOf(':');
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), 5000);
                proxy = new SerialPortProxy(commPortId, owner, socket.getInputStream(), socket.getOutputStream(),
                        socket);
            }
        } catch (IOException | RuntimeException e) {
            throw new SerialPortException(new IOException("Serial port " + commPortId + " (" + address + "): "
                    + e.getMessage(), e));
        }
        open.put(commPortId, proxy);
        return proxy;
    }

    // A port of a shared line reads, through its own pipe, what each other open port of the line writes.
    private SerialPortProxy joinLine(String commPortId, String owner, String line) throws IOException {
        Pipe pipe = Pipe.open();
        OutputStream in = Channels.newOutputStream(pipe.sink());
        List<OutputStream> ports = lines.computeIfAbsent(line, k -> new CopyOnWriteArrayList<>());
        ports.add(in);
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                for (OutputStream port : ports)
                    if (port != in)
                        try {
                            port.write(b, off, len);
                        } catch (IOException e) {
                            // That port is being closed.
                        }
            }
        };
        return new SerialPortProxy(commPortId, owner, Channels.newInputStream(pipe.source()), out, () -> {
            ports.remove(in);
            pipe.sink().close();
            pipe.source().close();
        });
    }

    public synchronized void close(SerialPortProxy proxy) throws SerialPortException {
        if (proxy == null)
            return;
        open.remove(proxy.getCommPortId(), proxy);
        try {
            proxy.close();
        } catch (IOException e) {
            throw new SerialPortException(e);
        }
    }

    public synchronized boolean portOwned(String commPortId) {
        return open.containsKey(commPortId);
    }

    /** The names of the mapped ports that no one has open. */
    public synchronized List<String> getFreeCommPorts() {
        List<String> free = new ArrayList<>();
        for (String name : mappedPorts().keySet())
            if (!open.containsKey(name))
                free.add(name);
        return free;
    }

    private static Map<String, String> mappedPorts() {
        Map<String, String> ports = new LinkedHashMap<>();
        String setting = Common.envProps == null ? null : Common.envProps.getString("serial.ports");
        if (setting != null)
            for (String entry : setting.split(",")) {
                int eq = entry.indexOf('=');
                if (eq > 0)
                    ports.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        return ports;
    }
}
