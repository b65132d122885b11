package com.serotonin.m2m2.web.dwr;

/** Stand-in core: the base of the DWR classes; their {@code @DwrPermission} methods are served under /dwr. */
public abstract class ModuleDwr {
}
