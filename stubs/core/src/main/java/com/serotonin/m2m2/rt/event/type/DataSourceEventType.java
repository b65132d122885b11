package com.serotonin.m2m2.rt.event.type;

/** Stand-in core: an event of a data source (reference 1) of one of its event types (reference 2). */
public class DataSourceEventType extends EventType {
    private final int dataSourceId;
    private final int dataSourceEventTypeId;

    public DataSourceEventType(int dataSourceId, int dataSourceEventTypeId) {
        this.dataSourceId = dataSourceId;
        this.dataSourceEventTypeId = dataSourceEventTypeId;
    }

    @Override
    public String getEventType() {
        return EventTypeNames.DATA_SOURCE;
    }

    @Override
    public int getReferenceId1() {
        return dataSourceId;
    }

    @Override
    public int getReferenceId2() {
        return dataSourceEventTypeId;
    }
}
