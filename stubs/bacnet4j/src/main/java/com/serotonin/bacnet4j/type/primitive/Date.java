package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;

import java.util.Objects;

// Stand-in for the BACnet library's Date (called members only). The year is given as a full year (e.g. 2024)
// or 255 for unspecified and kept as years since 1900; day 255 is unspecified and 32 the last day of the month.
public class Date extends Primitive {
    private final int year;
    private final Month month;
    private final int day;
    private final DayOfWeek dayOfWeek;

    public Date(int year, Month month, int day, DayOfWeek dayOfWeek) {
        this.year = year == 255 ? 255 : year >= 1900 ? year - 1900 : year;
        this.month = month == null ? Month.UNSPECIFIED : month;
        this.day = day;
        this.dayOfWeek = dayOfWeek == null ? DayOfWeek.UNSPECIFIED : dayOfWeek;
    }

    public int getYear() {
        return year;
    }

    public int getCenturyYear() {
        return year + 1900;
    }

    public Month getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    public boolean isLastDayOfMonth() {
        return day == 32;
    }

    public boolean isSpecific() {
        return year != 255 && month.getId() <= 12 && day >= 1 && day <= 31 && dayOfWeek != DayOfWeek.UNSPECIFIED;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Date))
            return false;
        Date d = (Date) o;
        return d.year == year && d.month == month && d.day == day && d.dayOfWeek == dayOfWeek;
    }

    @Override
    public int hashCode() {
        return Objects.hash(year, month, day, dayOfWeek);
    }

    @Override
    public String toString() {
        return (year == 255 ? "*" : Integer.toString(getCenturyYear())) + "-" + month + "-"
                + (day == 255 ? "*" : Integer.toString(day)) + " " + dayOfWeek;
    }
}
