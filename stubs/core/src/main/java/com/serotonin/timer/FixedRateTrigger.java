package com.serotonin.timer;

/** Stand-in core: runs after a delay, then every period (ms). */
public class FixedRateTrigger extends TimerTrigger {
    private final long delay;
    private final long period;

    public FixedRateTrigger(long delay, long period) {
        this.delay = delay;
        this.period = period;
    }

    @Override
    protected long calculateFirstExecutionTime(long now) {
        return now + delay;
    }

    @Override
    protected long calculateNextExecutionTime(long last) {
        return last + period;
    }
}
