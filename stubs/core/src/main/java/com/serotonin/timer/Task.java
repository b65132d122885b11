package com.serotonin.timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Stand-in core: a piece of work that the timer runs on one of its threads. */
public abstract class Task {
    private static final Log LOG = LogFactory.getLog(Task.class);
    protected final String name;
    private volatile boolean cancelled;

    public Task(String name) {
        this.name = name;
    }

    public abstract void run(long runtime);

    public String getName() {
        return name;
    }

    /** Stops further runs; true where the task was not cancelled before. */
    public boolean cancel() {
        boolean was = !cancelled;
        cancelled = true;
        return was;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Called when the timer can't run the task (the last run is still going). */
    public void rejected(RejectedTaskReason reason) {
        LOG.warn("Task rejected: " + reason);
    }

    void runTask(long runtime) {
        if (cancelled)
            return;
        try {
            run(runtime);
        } catch (Throwable t) {
            LOG.error("Task " + name + " failed", t);
        }
    }
}
