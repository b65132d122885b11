package com.serotonin.m2m2.rt.publish;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Stand-in core: the thread on which a publisher sends its queued values. */
public abstract class SendThread implements Runnable {
    private static final Log LOG = LogFactory.getLog(SendThread.class);
    private final String name;
    private volatile boolean running;
    private Thread thread;

    public SendThread(String name) {
        this.name = name;
    }

    public void initialize() {
        running = true;
        thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    public void terminate() {
        running = false;
        wakeup();
    }

    public void joinTermination() {
        try {
            if (thread != null)
                thread.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        try {
            runImpl();
        } catch (Throwable t) {
            LOG.error("Send thread " + name + " failed", t);
        }
    }

    protected abstract void runImpl();

    /** Waits for new values, or the given time (ms). */
    protected synchronized void waitImpl(long time) {
        if (running)
            try {
                wait(time);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
    }

    public synchronized void wakeup() {
        notifyAll();
    }
}
