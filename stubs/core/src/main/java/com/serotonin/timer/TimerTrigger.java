package com.serotonin.timer;

/** Stand-in core: tells a timer task when to run. */
public abstract class TimerTrigger {
    /** The time of the first run, given the time now. */
    protected abstract long calculateFirstExecutionTime(long now);

    /** The time of the run after the one at the given time, or -1 for none. */
    protected abstract long calculateNextExecutionTime(long last);
}
