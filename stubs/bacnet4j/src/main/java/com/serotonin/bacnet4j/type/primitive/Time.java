package com.serotonin.bacnet4j.type.primitive;

import java.util.Objects;

// Stand-in for the BACnet library's Time (called members only). 255 in a field means unspecified.
public class Time extends Primitive {
    private final int hour;
    private final int minute;
    private final int second;
    private final int hundredth;

    public Time(int hour, int minute, int second, int hundredth) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.hundredth = hundredth;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public int getHundredth() {
        return hundredth;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Time))
            return false;
        Time t = (Time) o;
        return t.hour == hour && t.minute == minute && t.second == second && t.hundredth == hundredth;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hour, minute, second, hundredth);
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d:%02d.%02d", hour, minute, second, hundredth);
    }
}
