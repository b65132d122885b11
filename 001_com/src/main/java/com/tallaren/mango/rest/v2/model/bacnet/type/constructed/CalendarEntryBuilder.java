/*
 * Builds a CalendarEntry from JSON that holds one of "date", "dateRange" or "weekNDay". Jackson
 * maps each property to its with-method through the default "with" prefix, then calls build() once
 * to pick the choice.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.serotonin.bacnet4j.type.constructed.CalendarEntry;
import com.serotonin.bacnet4j.type.constructed.DateRange;
import com.serotonin.bacnet4j.type.constructed.WeekNDay;
import com.serotonin.bacnet4j.type.primitive.Date;

@JsonPOJOBuilder
public class CalendarEntryBuilder {

    private Date date;
    private DateRange dateRange;
    private WeekNDay weekNDay;

    public CalendarEntryBuilder withDate(Date date) {
        this.date = date;
        return this;
    }

    public CalendarEntryBuilder withDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
        return this;
    }

    public CalendarEntryBuilder withWeekNDay(WeekNDay weekNDay) {
        this.weekNDay = weekNDay;
        return this;
    }

    /**
     * If several properties are set, date wins over dateRange and dateRange wins over weekNDay.
     * With none set, the result is null rather than an exception.
     */
    public CalendarEntry build() {
        if (this.date != null) {
            return new CalendarEntry(date);
        } else if (this.dateRange != null) {
            return new CalendarEntry(dateRange);
        } if (this.weekNDay != null) {
            return new CalendarEntry(weekNDay);
        } else {
            return null;
        }
    }
}
