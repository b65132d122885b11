package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.type.primitive.OctetString;

// Stand-in for the BACnet library's WeekNDay (called members only): month, week of month and day of week, held
// as the three octets of the BACnet encoding.
public class WeekNDay extends OctetString {
    public enum WeekOfMonth {
        FIRST(1), SECOND(2), THIRD(3), FOURTH(4), FIFTH(5), LAST_7_DAYS(6), ANY(255);

        private final int id;

        WeekOfMonth(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private final Month month;
    private final WeekOfMonth weekOfMonth;
    private final DayOfWeek dayOfWeek;

    public WeekNDay(Month month, WeekOfMonth weekOfMonth, DayOfWeek dayOfWeek) {
        super(new byte[] { (byte) month.getId(), (byte) weekOfMonth.getId(), (byte) dayOfWeek.getId() });
        this.month = month;
        this.weekOfMonth = weekOfMonth;
        this.dayOfWeek = dayOfWeek;
    }

    public Month getMonth() {
        return month;
    }

    public WeekOfMonth getWeekOfMonth() {
        return weekOfMonth;
    }

    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    public String getDescription() {
        return month + "/" + weekOfMonth + "/" + dayOfWeek;
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
