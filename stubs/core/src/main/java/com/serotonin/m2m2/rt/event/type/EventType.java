package com.serotonin.m2m2.rt.event.type;

import java.util.Objects;

/** Stand-in core: what an event is about: a type name, a subtype and two reference ids. */
public abstract class EventType {
    public interface EventTypeNames {
        String DATA_SOURCE = "DATA_SOURCE";
        String PUBLISHER = "PUBLISHER";
    }

    public abstract String getEventType();

    public String getEventSubtype() {
        return null;
    }

    public abstract int getReferenceId1();

    public int getReferenceId2() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EventType))
            return false;
        EventType t = (EventType) o;
        return getEventType().equals(t.getEventType()) && Objects.equals(getEventSubtype(), t.getEventSubtype())
                && getReferenceId1() == t.getReferenceId1() && getReferenceId2() == t.getReferenceId2();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getEventType(), getEventSubtype(), getReferenceId1(), getReferenceId2());
    }

    @Override
    public String toString() {
        return getEventType() + (getEventSubtype() == null ? "" : "/" + getEventSubtype()) + "(" + getReferenceId1()
                + ", " + getReferenceId2() + ")";
    }
}
