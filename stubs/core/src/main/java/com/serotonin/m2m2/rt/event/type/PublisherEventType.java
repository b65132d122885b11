package com.serotonin.m2m2.rt.event.type;

/** Stand-in core: an event of a publisher (reference 1) of one of its event types (reference 2). */
public class PublisherEventType extends EventType {
    private final int publisherId;
    private final int publisherEventTypeId;

    public PublisherEventType(int publisherId, int publisherEventTypeId) {
        this.publisherId = publisherId;
        this.publisherEventTypeId = publisherEventTypeId;
    }

    @Override
    public String getEventType() {
        return EventTypeNames.PUBLISHER;
    }

    @Override
    public int getReferenceId1() {
        return publisherId;
    }

    @Override
    public int getReferenceId2() {
        return publisherEventTypeId;
    }
}
