package com.serotonin.timer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in core: the core's timer (Common.timer). Tasks run on a pool of daemon threads; a timer task whose
 * last run is still going when its next time comes is rejected for that time.
 */
public class RealTimeTimer {
    private volatile ScheduledThreadPoolExecutor scheduler;
    private volatile ExecutorService executor;

    public RealTimeTimer() {
        init();
    }

    /** Starts the timer's threads, anew after cancel. */
    public void init() {
        scheduler = new ScheduledThreadPoolExecutor(2, factory("timer"));
        executor = Executors.newCachedThreadPool(factory("timer-task"));
    }

    /** Drops the scheduled tasks, refuses new ones and waits (up to 10 seconds each) for the running ones. */
    public void cancel() {
        scheduler.shutdownNow();
        executor.shutdown();
        try {
            scheduler.awaitTermination(10, TimeUnit.SECONDS);
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Runs the task now, on a pool thread. */
    public void execute(Task task) {
        executor.execute(() -> task.runTask(currentTimeMillis()));
    }

    public void schedule(TimerTask task) {
        scheduleAt(task, task.getTrigger().calculateFirstExecutionTime(currentTimeMillis()));
    }

    private void scheduleAt(TimerTask task, long time) {
        if (task.isCancelled() || time < 0)
            return;
        task.future = scheduler.schedule(() -> fire(task, time), Math.max(0, time - currentTimeMillis()),
                TimeUnit.MILLISECONDS);
    }

    private void fire(TimerTask task, long time) {
        scheduleAt(task, task.getTrigger().calculateNextExecutionTime(time));
        if (!task.running.compareAndSet(false, true)) {
            task.rejected(new RejectedTaskReason(RejectedTaskReason.TASK_RUNNING, time, task));
            return;
        }
        executor.execute(() -> {
            try {
                task.runTask(time);
            } finally {
                task.running.set(false);
            }
        });
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
