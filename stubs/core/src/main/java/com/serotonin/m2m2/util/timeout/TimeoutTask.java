package com.serotonin.m2m2.util.timeout;

import com.serotonin.m2m2.Common;
import com.serotonin.timer.OneTimeTrigger;
import com.serotonin.timer.RejectedTaskReason;
import com.serotonin.timer.TimerTask;
import com.serotonin.timer.TimerTrigger;

/** Stand-in core: runs a TimeoutClient on Common.timer, once after a delay (ms) or at its trigger's times. */
public class TimeoutTask extends TimerTask {
    private final TimeoutClient client;

    public TimeoutTask(long delay, TimeoutClient client) {
        this(new OneTimeTrigger(delay), client);
    }

    public TimeoutTask(TimerTrigger trigger, TimeoutClient client) {
        super(trigger, client.getThreadName());
        this.client = client;
        Common.timer.schedule(this);
    }

    @Override
    public void run(long runtime) {
        client.scheduleTimeout(runtime);
    }

    /** A run that falls due while the last one is still going is skipped. */
    @Override
    public void rejected(RejectedTaskReason reason) {
    }
}
