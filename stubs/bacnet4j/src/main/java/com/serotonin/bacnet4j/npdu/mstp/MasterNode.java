package com.serotonin.bacnet4j.npdu.mstp;

import com.serotonin.bacnet4j.util.sero.SerialPortWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Stand-in for the BACnet library's MasterNode (called members only): a master station (0-127). It holds its
// serial port open while initialized; frames travel in-process (see MstpNetwork).
public class MasterNode extends MstpNode {
    private static final Log LOG = LogFactory.getLog(MasterNode.class);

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
        LOG.debug("MS/TP master " + getThisStation() + " on " + getCommPortId() + ": retries " + retryCount
                + ", max info frames " + maxInfoFrames + ", max master " + maxMaster + ", usage timeout "
                + usageTimeout);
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
