package com.serotonin.m2m2.util.timeout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.serotonin.timer.TimerTask;
import com.serotonin.timer.TimerTrigger;

/** Stand-in core: the task of a system action; runImpl puts what it did in results. */
public abstract class SystemActionTask extends TimerTask {
    protected final Log LOG = LogFactory.getLog(getClass());
    protected final Map<String, Object> results = new LinkedHashMap<>();
    private final String id;
    private volatile boolean finished;

    /**
     * In this stub queueSize is ignored and the id is only stored; the core's system action task
     * passes both on to its timer task.
     */
    public SystemActionTask(TimerTrigger trigger, String name, String id, int queueSize) {
        super(trigger, name);
        this.id = id;
    }

    public abstract void runImpl(long runtime);

    @Override
    public void run(long runtime) {
        try {
            runImpl(runtime);
        } finally {
            finished = true;
        }
    }

    public String getId() {
        return id;
    }

    public boolean isFinished() {
        return finished;
    }

    public Map<String, Object> getResults() {
        return results;
    }
}
