package com.serotonin.m2m2.view.stats;

/** Stand-in core: anything with a timestamp. */
public interface ITime {
    long getTime();
}
