// Stand-in for the PakBus library's transaction base class (internal; subclasses are the called transactions).
package com.campbellsci.pakbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A request queued on a Datalogger and run by its Network's check_state. Failure kinds (Wire.LINK
 * ...) become the outcome code of the subclass's table.
 */
public abstract class Transaction {
    private static final Log LOG = LogFactory.getLog(Transaction.class);
    /** Outcome codes by failure kind, for transactions whose success is 0 and for those whose success is 1. */
    static final int[] CODES_OK0 = {0, 1, 3, 4, 5, 6, 9, 9, 8};
    static final int[] CODES_OK1 = {1, 3, 5, 6, 2, 8, 9, 10, 2};

    Datalogger logger;
    short tranNo;
    long deadline;
    long sentAt;
    boolean sendAgain;
    volatile boolean finished;

    public short get_tran_no() {
        return tranNo;
    }

    abstract byte type();

    abstract void write_request(DataOutputStream out) throws IOException;

    /** Reads an OK reply: calls complete when done, or sets sendAgain for a next request. */
    abstract void on_response(DataInputStream in) throws Exception;

    abstract int[] codes();

    /** Calls the client's on_complete with this outcome. */
    abstract void report(int outcome) throws Exception;

    final void complete(int outcome) {
        if (finished)
            return;
        finished = true;
        try {
            report(outcome);
        } catch (Exception e) {
            LOG.error("PakBus client failed in on_complete: " + e.getMessage(), e);
        }
    }

    final void fail(int kind) {
        if (!finished && logger.network != null)
            logger.network.failures++;
        complete(codes()[kind > 0 && kind < codes().length ? kind : Wire.COMM]);
    }
}
