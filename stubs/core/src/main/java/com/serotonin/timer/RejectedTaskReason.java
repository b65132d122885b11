package com.serotonin.timer;

/** Stand-in core: why the timer did not run a task. */
public class RejectedTaskReason {
    public static final int TASK_RUNNING = 1;
    private final int code;
    private final long scheduledExecutionTime;
    private final Task task;

    public RejectedTaskReason(int code, long scheduledExecutionTime, Task task) {
        this.code = code;
        this.scheduledExecutionTime = scheduledExecutionTime;
        this.task = task;
    }

    public int getCode() {
        return code;
    }

    public long getScheduledExecutionTime() {
        return scheduledExecutionTime;
    }

    public Task getTask() {
        return task;
    }

    @Override
    public String toString() {
        return (code == TASK_RUNNING ? "still running" : "code " + code) + ": " + task.getName() + " at "
                + scheduledExecutionTime;
    }
}
