package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

// Stand-in for the BACnet library's SpecialEvent (called members only): an exception schedule entry for a
// calendar entry or a calendar object reference.
public class SpecialEvent extends Encodable {
    private final CalendarEntry calendarEntry;
    private final ObjectIdentifier calendarReference;
    private final SequenceOf<TimeValue> listOfTimeValues;
    private final UnsignedInteger eventPriority;

    public SpecialEvent(CalendarEntry calendarEntry, SequenceOf<TimeValue> listOfTimeValues,
            UnsignedInteger eventPriority) {
        this(calendarEntry, null, listOfTimeValues, eventPriority);
    }

    public SpecialEvent(ObjectIdentifier calendarReference, SequenceOf<TimeValue> listOfTimeValues,
            UnsignedInteger eventPriority) {
        this(null, calendarReference, listOfTimeValues, eventPriority);
    }

    private SpecialEvent(CalendarEntry calendarEntry, ObjectIdentifier calendarReference,
            SequenceOf<TimeValue> listOfTimeValues, UnsignedInteger eventPriority) {
        this.calendarEntry = calendarEntry;
        this.calendarReference = calendarReference;
        this.listOfTimeValues = listOfTimeValues;
        this.eventPriority = eventPriority;
    }

    public boolean isCalendarEntry() {
        return calendarEntry != null;
    }

    public boolean isCalendarReference() {
        return calendarReference != null;
    }

    public CalendarEntry getCalendarEntry() {
        return calendarEntry;
    }

    public ObjectIdentifier getCalendarReference() {
        return calendarReference;
    }

    public SequenceOf<TimeValue> getListOfTimeValues() {
        return listOfTimeValues;
    }

    public UnsignedInteger getEventPriority() {
        return eventPriority;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { calendarEntry, calendarReference, listOfTimeValues, eventPriority };
    }
}
