package com.serotonin.m2m2;

/** Stand-in core: the core's licence facts, from Providers. There is no licence; the GUID is this installation's. */
public interface ICoreLicense {
    String getGuid();
}
