package com.serotonin.bacnet4j.npdu.mstp;

import com.serotonin.bacnet4j.util.sero.SerialPortWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Stand-in for the BACnet library's MasterNode (called members only): a master station (0-127). It holds its
// serial port open while initialized. On the port it only finds its peers: it writes a hello line with its key,
// reads the port on a daemon thread, and on hearing another node's key for the first time (its own, echoed by an
// unmapped port, is ignored) shares that node's wire and answers with its own hello, so that earlier nodes are
// heard by later ones. Frames then travel in-process (see MstpNetwork).
public class MasterNode extends MstpNode {
    private static final Log LOG = LogFactory.getLog(MasterNode.class);
    private static final String HELLO = "MSTP-HELLO ";

    private final SerialPortWrapper wrapper;
    private final int retryCount;
    private int maxInfoFrames = 1;
    private int maxMaster = 127;
    private int usageTimeout = 20;

    public MasterNode(SerialPortWrapper wrapper, byte thisStation, int retryCount) {
        this(wrapper, wrapper.getCommPortId(), thisStation, retryCount);
    }

    protected MasterNode(SerialPortWrapper wrapper, String commPortId, byte thisStation, int retryCount) {
        super(commPortId, thisStation);
        if (thisStation < 0)
            throw new IllegalArgumentException("Master station must be 0 to 127: " + (thisStation & 0xFF));
        this.wrapper = wrapper;
        this.retryCount = retryCount;
    }

    public void setMaxInfoFrames(int maxInfoFrames) {
        if (maxInfoFrames < 1)
            throw new IllegalArgumentException("Max info frames must be at least 1");
        this.maxInfoFrames = maxInfoFrames;
    }

    public void setMaxMaster(int maxMaster) {
        if (maxMaster < getThisStation() || maxMaster > 127)
            throw new IllegalArgumentException("Max master must be this station to 127: " + maxMaster);
        this.maxMaster = maxMaster;
    }

    public void setUsageTimeout(int usageTimeout) {
        if (usageTimeout < 0)
            throw new IllegalArgumentException("Usage timeout cannot be negative");
        this.usageTimeout = usageTimeout;
    }

    @Override
    public void initialize() throws Exception {
        wrapper.open();
        Thread reader = new Thread(this::listen, "MS/TP " + getCommPortId() + " station " + getThisStation());
        reader.setDaemon(true);
        reader.start();
        hello();
        // As a master polls for others before it takes the token.
        awaitPeer(100);
        LOG.debug("MS/TP master " + getThisStation() + " on " + getCommPortId() + ": retries " + retryCount
                + ", max info frames " + maxInfoFrames + ", max master " + maxMaster + ", usage timeout "
                + usageTimeout);
    }

    private void listen() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(wrapper.getInputStream(),
                    StandardCharsets.US_ASCII));
            for (String line; (line = in.readLine()) != null;)
                if (line.startsWith(HELLO) && hear(line.substring(HELLO.length())))
                    hello();
        } catch (IOException e) {
            // The port was closed.
        }
    }

    private void hello() {
        OutputStream out = wrapper.getOutputStream();
        try {
            synchronized (out) {
                out.write((HELLO + getKey() + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            LOG.debug("MS/TP hello not written on " + getCommPortId() + ": " + e.getMessage());
        }
    }

    @Override
    public void terminate() {
        try {
            wrapper.close();
        } catch (Exception e) {
            LOG.warn("Error closing " + getCommPortId(), e);
        }
    }
}
