package com.serotonin.bacnet4j.npdu.mstp;

import java.io.File;
import java.io.FileNotFoundException;

// Stand-in for the BACnet library's RealtimeMasterNode (called members only): a master station run by a kernel
// driver. In-process there is no driver to load; initialize requires the driver and config program files.
public class RealtimeMasterNode extends MasterNode {
    private final File driver;
    private final File configProgram;

    public RealtimeMasterNode(String commPortId, File driver, File configProgram, byte thisStation, int retryCount,
            int baudRate, int responseTimeoutMs) {
        super(null, commPortId, thisStation, retryCount);
        if (baudRate < 1 || responseTimeoutMs < 1)
            throw new IllegalArgumentException("Baud rate and response timeout must be positive");
        this.driver = driver;
        this.configProgram = configProgram;
    }

    @Override
    public void initialize() throws Exception {
        for (File f : new File[] { driver, configProgram })
            if (!f.isFile())
                throw new FileNotFoundException("MS/TP driver file not found: " + f);
    }

    @Override
    public void terminate() {
        // Nothing is held open.
    }
}
