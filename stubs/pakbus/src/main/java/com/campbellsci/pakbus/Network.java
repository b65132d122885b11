// Stand-in for the PakBus library's Network (called members only), speaking the framing of Wire.
package com.campbellsci.pakbus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One PakBus node on a pair of streams. A reader thread per stream pair collects reply frames;
 * check_state (the pump) sends queued transactions, hands replies to their transactions, times
 * them out, and fires the clients' callbacks on the calling thread. A lost connection fails the
 * transactions in flight and makes check_state throw once.
 */
public class Network {
    private static final Log LOG = LogFactory.getLog(Network.class);

    private final short address;
    private final Object lock = new Object();
    private final Object pump = new Object();
    private OutputStream out;
    private int generation;
    private boolean dead;
    private IOException readError;
    private final List<Transaction> queue = new ArrayList<>();
    private final Map<Short, Transaction> active = new HashMap<>();
    private final List<Transaction> detached = new ArrayList<>();
    private final List<byte[]> inbox = new ArrayList<>();
    private short lastTranNo;
    volatile int attempts, failures;

    public Network(short address, InputStream in, OutputStream out) {
        this.address = address;
        set_io_streams(in, out);
    }

    public void add_station(Datalogger logger) {
        synchronized (lock) {
            logger.network = this;
        }
    }

    /** Attaches new streams, or detaches with nulls; transactions in flight on the old ones fail. */
    public void set_io_streams(InputStream in, OutputStream out) {
        synchronized (lock) {
            int gen = ++generation;
            this.out = out;
            dead = false;
            readError = null;
            inbox.clear();
            detached.addAll(active.values());
            active.clear();
            if (in != null) {
                Thread t = new Thread(() -> read(in, gen), "PakBus network " + address + " reader");
                t.setDaemon(true);
                t.start();
            }
        }
    }

    private void read(InputStream in, int gen) {
        byte[] buf = new byte[8192];
        byte[] acc = new byte[0];
        try {
            while (true) {
                int n;
                try {
                    n = in.read(buf);
                } catch (InterruptedIOException e) {
                    // A socket read timeout only means the line was quiet.
                    if (stale(gen))
                        return;
                    continue;
                }
                if (n < 0)
                    throw new IOException("PakBus connection closed by the other end");
                acc = Arrays.copyOf(acc, acc.length + n);
                System.arraycopy(buf, 0, acc, acc.length - n, n);
                while (acc.length >= 4) {
                    // In this stub a frame is a four-byte big-endian length followed by its body,
                    // whereas real PakBus serial packets are bounded by 0xBD bytes, with quoting
                    // and a signature nullifier.
                    int len = ((acc[0] & 0xff) << 24) | ((acc[1] & 0xff) << 16) | ((acc[2] & 0xff) << 8) | (acc[3] & 0xff);
                    if (len < 0 || len > Wire.MAX_FRAME)
                        throw new IOException("Bad PakBus frame length " + len);
                    if (acc.length < 4 + len)
                        break;
                    byte[] frame = Arrays.copyOfRange(acc, 4, 4 + len);
                    acc = Arrays.copyOfRange(acc, 4 + len, acc.length);
                    synchronized (lock) {
                        if (gen != generation)
                            return;
                        inbox.add(frame);
                    }
                }
            }
        } catch (IOException e) {
            synchronized (lock) {
                if (gen == generation && !dead)
                    readError = e;
            }
        }
    }

    private boolean stale(int gen) {
        synchronized (lock) {
            return gen != generation;
        }
    }

    void queue(Transaction tran) {
        synchronized (lock) {
            do {
                // Transaction numbers here run from 1 to 32767 and travel as two bytes, whereas a
                // PakBus BMP5 message carries a one-byte transaction number.
                lastTranNo = (short) (lastTranNo == Short.MAX_VALUE ? 1 : lastTranNo + 1);
            } while (active.containsKey(lastTranNo));
            tran.tranNo = lastTranNo;
            tran.deadline = System.currentTimeMillis() + timeout(tran);
            queue.add(tran);
        }
    }

    private static long timeout(Transaction t) {
        return 2L * Math.max(t.logger.roundTripTime, 500) + 1000;
    }

    public void check_state() throws Exception {
        synchronized (pump) {
            List<byte[]> frames;
            List<Transaction> lost;
            List<Transaction> broken = new ArrayList<>();
            IOException error;
            synchronized (lock) {
                frames = new ArrayList<>(inbox);
                inbox.clear();
                lost = new ArrayList<>(detached);
                detached.clear();
                error = readError;
                readError = null;
                if (error != null) {
                    dead = true;
                    broken.addAll(active.values());
                    active.clear();
                }
            }
            for (Transaction t : lost)
                t.fail(Wire.LINK);
            for (Transaction t : broken)
                t.fail(Wire.COMM);
            for (byte[] f : frames)
                handle(f);

            // Time-outs, and failures of transactions that cannot be sent
            List<Transaction> late = new ArrayList<>();
            List<Transaction> unsendable = new ArrayList<>();
            List<Transaction> toSend = new ArrayList<>();
            OutputStream o;
            int gen;
            long now = System.currentTimeMillis();
            synchronized (lock) {
                for (Iterator<Transaction> it = active.values().iterator(); it.hasNext();) {
                    Transaction t = it.next();
                    if (t.deadline < now) {
                        it.remove();
                        late.add(t);
                    }
                }
                for (Iterator<Transaction> it = queue.iterator(); it.hasNext();) {
                    Transaction t = it.next();
                    if (dead) {
                        it.remove();
                        unsendable.add(t);
                    } else if (t.deadline < now) {
                        it.remove();
                        late.add(t);
                    } else if (out != null) {
                        it.remove();
                        toSend.add(t);
                        active.put(t.tranNo, t);
                        t.deadline = now + timeout(t);
                    }
                }
                o = out;
                gen = generation;
            }
            for (Transaction t : late)
                t.fail(Wire.TIMEOUT);
            for (Transaction t : unsendable)
                t.fail(Wire.COMM);

            IOException writeError = null;
            for (Transaction t : toSend) {
                try {
                    if (writeError != null)
                        throw writeError;
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    DataOutputStream d = Wire.header(buf, t.logger.address, address, t.tranNo, t.type());
                    t.write_request(d);
                    d.flush();
                    t.sentAt = System.currentTimeMillis();
                    attempts++;
                    Wire.write_frame(o, buf.toByteArray());
                } catch (IOException e) {
                    writeError = e;
                    synchronized (lock) {
                        active.remove(t.tranNo);
                        if (gen == generation)
                            dead = true;
                    }
                    t.fail(Wire.COMM);
                }
            }
            if (error != null)
                throw error;
            if (writeError != null)
                throw writeError;
        }
    }

    private void handle(byte[] frame) {
        Transaction t;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        short tranNo;
        try {
            short dst = in.readShort();
            short src = in.readShort();
            tranNo = in.readShort();
            in.readByte();
            synchronized (lock) {
                t = active.get(tranNo);
            }
            if (dst != address || t == null || t.logger.address != src)
                return;
        } catch (IOException e) {
            LOG.warn("Dropped a bad PakBus frame: " + e.getMessage());
            return;
        }
        try {
            int status = in.readByte();
            if (status != Wire.OK)
                t.fail(status);
            else
                t.on_response(in);
        } catch (Exception e) {
            LOG.error("PakBus transaction " + tranNo + " failed: " + e.getMessage(), e);
            t.fail(Wire.COMM);
        }
        synchronized (lock) {
            if (active.get(tranNo) != t)
                return;
            if (t.finished) {
                active.remove(tranNo);
            } else if (t.sendAgain) {
                t.sendAgain = false;
                active.remove(tranNo);
                queue.add(0, t);
                t.deadline = System.currentTimeMillis() + timeout(t);
            } else {
                t.deadline = System.currentTimeMillis() + timeout(t);
            }
        }
    }

    public int get_comms_attempts() {
        return attempts;
    }

    /** Transactions are not resent by this network, so there are no retries to count. */
    public int get_comms_retries() {
        return 0;
    }

    public int get_comms_failures() {
        return failures;
    }
}
