package com.serotonin.m2m2.web.mvc.rest.v1.model.time;

/** Stand-in core: a number of periods of a type. */
public class TimePeriod {
    private int periods;
    private TimePeriodType type;

    public TimePeriod() {
    }

    public TimePeriod(int periods, TimePeriodType type) {
        this.periods = periods;
        this.type = type;
    }

    public int getPeriods() {
        return periods;
    }

    public void setPeriods(int periods) {
        this.periods = periods;
    }

    public TimePeriodType getType() {
        return type;
    }

    public void setType(TimePeriodType type) {
        this.type = type;
    }
}
