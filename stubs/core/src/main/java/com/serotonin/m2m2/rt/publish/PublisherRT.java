package com.serotonin.m2m2.rt.publish;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.event.type.EventType.EventTypeNames;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;

/**
 * Stand-in core: a running publisher. initialize(SendThread) starts the send thread and the published points,
 * whose new values then wait in the queue for the send thread.
 */
public abstract class PublisherRT<T extends PublishedPointVO> {
    public static final int POINT_DISABLED_EVENT = 1;
    public static final int QUEUE_SIZE_WARNING_EVENT = 2;
    private final PublisherVO<T> vo;
    protected final List<PublishedPointRT<T>> pointRTs = new CopyOnWriteArrayList<>();
    protected final PublishQueue<T, PointValueTime> queue = new PublishQueue<>();
    private SendThread sendThread;

    public PublisherRT(PublisherVO<T> vo) {
        this.vo = vo;
    }

    public int getId() {
        return vo.getId();
    }

    public PublisherVO<T> getVo() {
        return vo;
    }

    public abstract void initialize();

    protected void initialize(SendThread sendThread) {
        this.sendThread = sendThread;
        sendThread.initialize();
        for (T p : vo.getPoints())
            pointRTs.add(createPublishedPointRT(p));
    }

    protected PublishedPointRT<T> createPublishedPointRT(T point) {
        return new PublishedPointRT<>(point, this);
    }

    /**
     * Never checks the queue size, so no queue size warning is raised and nothing is discarded,
     * unlike the core, which warns and drops entries past the publisher's cache limits.
     */
    public void publish(T point, PointValueTime newValue) {
        queue.add(point, newValue);
        if (sendThread != null)
            sendThread.wakeup();
    }

    public void terminate() {
        for (PublishedPointRT<T> p : pointRTs)
            p.terminate();
        if (sendThread != null) {
            sendThread.terminate();
            sendThread.joinTermination();
        }
        Common.eventManager.cancelEventsForSource(EventTypeNames.PUBLISHER, getId());
    }

    public Map<String, Object> createEventContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("publisher", vo);
        return context;
    }
}
