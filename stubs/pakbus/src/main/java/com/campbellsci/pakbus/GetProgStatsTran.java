// Stand-in for the PakBus library's GetProgStatsTran (called members only). Outcome 0 = ok, then CODES_OK0.
package com.campbellsci.pakbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Fills the Datalogger's program name and compile result. */
public class GetProgStatsTran extends Transaction {
    private final GetProgStatsClient client;

    public GetProgStatsTran(GetProgStatsClient client) {
        this.client = client;
    }

    byte type() {
        return Wire.PROG_STATS;
    }

    void write_request(DataOutputStream out) {
    }

    void on_response(DataInputStream in) throws Exception {
        logger.programName = in.readUTF();
        logger.compileResult = in.readUTF();
        complete(0);
    }

    int[] codes() {
        return CODES_OK0;
    }

    void report(int outcome) throws Exception {
        client.on_complete(this, outcome);
    }
}
