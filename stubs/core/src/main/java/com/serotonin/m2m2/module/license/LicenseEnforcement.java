package com.serotonin.m2m2.module.license;

/** Stand-in core: a limit that a module puts on what may be made while it runs without a licence. */
public interface LicenseEnforcement {
}
