package com.serotonin.timer;

/** Stand-in core: runs once, after a delay (ms). */
public class OneTimeTrigger extends TimerTrigger {
    private final long delay;

    public OneTimeTrigger(long delay) {
        this.delay = delay;
    }

    @Override
    protected long calculateFirstExecutionTime(long now) {
        return now + delay;
    }

    @Override
    protected long calculateNextExecutionTime(long last) {
        return -1;
    }
}
