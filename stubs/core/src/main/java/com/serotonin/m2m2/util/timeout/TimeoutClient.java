package com.serotonin.m2m2.util.timeout;

/** Stand-in core: the work a TimeoutTask runs when it fires. */
abstract public class TimeoutClient {
    /** Runs the work; fireTime is when the task was due. */
    abstract public void scheduleTimeout(long fireTime);

    abstract public String getThreadName();

    /** An id for the task, or null. */
    public String getTaskId() {
        return null;
    }
}
