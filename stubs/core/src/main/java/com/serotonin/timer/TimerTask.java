package com.serotonin.timer;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/** Stand-in core: a task that the timer runs on the times of its trigger. */
public abstract class TimerTask extends Task {
    private final TimerTrigger trigger;
    final AtomicBoolean running = new AtomicBoolean();
    volatile ScheduledFuture<?> future;

    public TimerTask(TimerTrigger trigger, String name) {
        super(name);
        this.trigger = trigger;
    }

    public TimerTrigger getTrigger() {
        return trigger;
    }

    @Override
    public boolean cancel() {
        ScheduledFuture<?> f = future;
        if (f != null)
            f.cancel(false);
        return super.cancel();
    }
}
