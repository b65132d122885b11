// Stand-in for the PakBus library's LoggerDate (called members only).
package com.campbellsci.pakbus;

import java.util.Calendar;

/** A logger time stamp, kept as nanoseconds since 1970-01-01 UTC. */
public class LoggerDate {
    long nsec;

    public LoggerDate(long nsec) {
        this.nsec = nsec;
    }

    public void add_nsec(long n) {
        nsec += n;
    }

    public Calendar to_calendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Math.floorDiv(nsec, 1000000L));
        return c;
    }
}
