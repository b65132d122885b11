package com.serotonin.m2m2.web.dwr.beans;

/** Stand-in core: a tool a user runs from an edit page; cancelled when the user starts another one. */
public interface TestingUtility {
    void cancel();
}
