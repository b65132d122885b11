// Stand-in for the PakBus library's ClockSetTran (called members only). Outcome 1 = clock read, 2 = clock set, 3-8 failures.
package com.campbellsci.pakbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClockSetTran extends Transaction {
    private static final int[] CODES = {1, 3, 4, 5, 6, 7, 8, 8, 6};
    private final ClockSetClient client;
    private final long adjustNs;
    private LoggerDate loggerTime;
    private int roundTrip;

    /** An adjustment of 0 only reads the clock; otherwise the logger clock moves by adjustNs. */
    public ClockSetTran(ClockSetClient client, long adjustNs) {
        this.client = client;
        this.adjustNs = adjustNs;
    }

    /** Logger time when it answered. */
    public LoggerDate get_logger_time() {
        return loggerTime;
    }

    /** Milliseconds between sending the request and receiving the answer. */
    public int get_round_trip_time() {
        return roundTrip;
    }

    byte type() {
        return Wire.CLOCK;
    }

    void write_request(DataOutputStream out) throws IOException {
        out.writeLong(adjustNs);
    }

    void on_response(DataInputStream in) throws Exception {
        boolean set = in.readBoolean();
        loggerTime = new LoggerDate(in.readLong());
        roundTrip = (int) (System.currentTimeMillis() - sentAt);
        complete(set ? 2 : 1);
    }

    int[] codes() {
        return CODES;
    }

    void report(int outcome) throws Exception {
        client.on_complete(this, outcome);
    }
}
