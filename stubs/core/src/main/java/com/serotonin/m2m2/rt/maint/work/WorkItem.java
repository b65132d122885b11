package com.serotonin.m2m2.rt.maint.work;

/** Stand-in core: a task that the core runs on a background thread. */
public interface WorkItem {
    int PRIORITY_HIGH = 1;
    int PRIORITY_MEDIUM = 2;
    int PRIORITY_LOW = 3;

    int getPriority();

    void execute();

    String getDescription();

    /** Items with the same id queue behind each other; null where the item may run beside any other. */
    String getTaskId();

    /** How many items of the same id may wait. */
    int getQueueSize();
}
