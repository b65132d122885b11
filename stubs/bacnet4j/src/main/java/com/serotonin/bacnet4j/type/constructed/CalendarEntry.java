package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.primitive.Date;

// Stand-in for the BACnet library's CalendarEntry (called members only): a date, a date range or a week-n-day.
public class CalendarEntry extends Encodable {
    private final Encodable entry;

    public CalendarEntry(Date date) {
        entry = date;
    }

    public CalendarEntry(DateRange dateRange) {
        entry = dateRange;
    }

    public CalendarEntry(WeekNDay weekNDay) {
        entry = weekNDay;
    }

    public boolean isDate() {
        return entry instanceof Date;
    }

    public boolean isDateRange() {
        return entry instanceof DateRange;
    }

    public boolean isWeekNDay() {
        return entry instanceof WeekNDay;
    }

    public Date getDate() {
        return isDate() ? (Date) entry : null;
    }

    public DateRange getDateRange() {
        return isDateRange() ? (DateRange) entry : null;
    }

    public WeekNDay getWeekNDay() {
        return isWeekNDay() ? (WeekNDay) entry : null;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { entry };
    }
}
