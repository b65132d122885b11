/*
 * Builds a SpecialEvent from JSON with "calendarEntry" or "calendarReference", plus "timeValues"
 * and "eventPriority". Jackson sets each value through its with-method and then calls build().
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.serotonin.bacnet4j.type.constructed.CalendarEntry;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.SpecialEvent;
import com.serotonin.bacnet4j.type.constructed.TimeValue;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

@JsonPOJOBuilder
public class SpecialEventBuilder {

    private CalendarEntry calendarEntry;
    private ObjectIdentifier calendarReference;
    private SequenceOf<TimeValue> timeValues;
    private UnsignedInteger eventPriority;

    public SpecialEventBuilder withCalendarEntry(CalendarEntry calendarEntry) {
        this.calendarEntry = calendarEntry;
        return this;
    }

    public SpecialEventBuilder withCalendarReference(ObjectIdentifier calendarReference) {
        this.calendarReference = calendarReference;
        return this;
    }

    public SpecialEventBuilder withTimeValues(SequenceOf<TimeValue> timeValues) {
        this.timeValues = timeValues;
        return this;
    }

    public SpecialEventBuilder withEventPriority(UnsignedInteger eventPriority) {
        this.eventPriority = eventPriority;
        return this;
    }

    /**
     * A calendarEntry takes precedence over a calendarReference when both are given. With neither,
     * build() returns null even if time values and a priority were supplied. timeValues and
     * eventPriority go unchecked to whichever constructor is chosen, so either may be null there.
     */
    public SpecialEvent build() {
        if (calendarEntry != null) {
            return new SpecialEvent(calendarEntry, timeValues, eventPriority);
        } else if (calendarReference != null) {
            return new SpecialEvent(calendarReference, timeValues, eventPriority);
        } else {
            return null;
        }
    }
}
