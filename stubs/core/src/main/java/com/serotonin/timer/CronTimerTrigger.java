package com.serotonin.timer;

import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.springframework.scheduling.support.CronExpression;

/**
 * Stand-in core: runs at the times of a cron expression: second, minute, hour, day of month, month, day of week
 * (with *, ?, lists, ranges and steps), in the program's time zone.
 */
public class CronTimerTrigger extends TimerTrigger {
    private final CronExpression cron;

    public CronTimerTrigger(String pattern) throws ParseException {
        try {
            cron = CronExpression.parse(pattern == null ? "" : pattern.trim());
        } catch (IllegalArgumentException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    @Override
    protected long calculateFirstExecutionTime(long now) {
        return calculateNextExecutionTime(now);
    }

    @Override
    protected long calculateNextExecutionTime(long last) {
        ZonedDateTime next = cron.next(ZonedDateTime.ofInstant(Instant.ofEpochMilli(last), ZoneId.systemDefault()));
        return next == null ? -1 : next.toInstant().toEpochMilli();
    }
}
