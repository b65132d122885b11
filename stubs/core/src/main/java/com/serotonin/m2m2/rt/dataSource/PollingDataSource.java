package com.serotonin.m2m2.rt.dataSource;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.timer.FixedRateTrigger;
import com.serotonin.timer.RejectedTaskReason;
import com.serotonin.timer.TimerTask;

/**
 * Stand-in core: a data source that the timer polls at its period (on the period's boundaries when
 * quantized). A poll that comes while the last is still running is aborted (its event, where the data source
 * has one).
 */
public abstract class PollingDataSource<T extends DataSourceVO<?>> extends DataSourceRT<T> {
    private final Object pollLock = new Object();
    private long pollingPeriod = 300_000;
    private boolean quantize;
    private TimerTask timerTask;
    private volatile boolean terminated;

    public PollingDataSource(T vo) {
        super(vo);
    }

    public void setPollingPeriod(int periodType, int periods, boolean quantize) {
        this.pollingPeriod = Common.getMillis(periodType, periods);
        this.quantize = quantize;
    }

    @Override
    public void beginPolling() {
        long now = Common.timer.currentTimeMillis();
        long delay = quantize ? pollingPeriod - now % pollingPeriod : 0;
        timerTask = new TimerTask(new FixedRateTrigger(delay, pollingPeriod), "Poll " + vo.getXid()) {
            @Override
            public void run(long runtime) {
                synchronized (pollLock) {
                    if (!terminated)
                        doPollNoSync(runtime);
                }
            }

            @Override
            public void rejected(RejectedTaskReason reason) {
                if (vo.getPollAbortedExceptionEventId() >= 0)
                    raiseEvent(vo.getPollAbortedExceptionEventId(), reason.getScheduledExecutionTime(), false,
                            new TranslatableMessage("event.pollAborted", vo.getXid(), vo.getName()));
            }
        };
        Common.timer.schedule(timerTask);
    }

    protected void doPollNoSync(long time) {
        doPoll(time);
    }

    protected abstract void doPoll(long time);

    @Override
    public void terminate() {
        terminated = true;
        if (timerTask != null)
            timerTask.cancel();
        super.terminate();
    }

    /** Waits for a running poll to finish. */
    @Override
    public void joinTermination() {
        synchronized (pollLock) {
            terminated = true;
        }
    }
}
