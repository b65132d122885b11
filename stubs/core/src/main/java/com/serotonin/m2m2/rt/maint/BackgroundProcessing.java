package com.serotonin.m2m2.rt.maint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.serotonin.m2m2.rt.maint.work.WorkItem;
import com.serotonin.timer.RejectedTaskReason;

/** Stand-in core: runs the work items on background threads, high priority items on their own. */
public class BackgroundProcessing {
    private static final Log LOG = LogFactory.getLog(BackgroundProcessing.class);
    private final ExecutorService highPriority = Executors.newCachedThreadPool();
    private final ExecutorService lowPriority = Executors.newFixedThreadPool(2);

    /**
     * Ignores the task id and queue size and never calls rejected(), unlike the core, which queues
     * items of one id behind each other.
     */
    public void addWorkItem(WorkItem item) {
        (item.getPriority() == WorkItem.PRIORITY_HIGH ? highPriority : lowPriority).execute(() -> {
            try {
                item.execute();
            } catch (Throwable t) {
                LOG.error("Error in work item " + item.getDescription(), t);
            }
        });
    }

    /** A high priority timer task could not run. */
    public void rejectedHighPriorityTask(RejectedTaskReason reason) {
        LOG.warn("High priority task rejected: " + reason);
    }

    public void terminate() {
        highPriority.shutdown();
        lowPriority.shutdown();
        try {
            highPriority.awaitTermination(10, TimeUnit.SECONDS);
            lowPriority.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
