package com.serotonin.m2m2.util.license;

/** Stand-in core: a module's licence. There is none here: Module.license() is always null. */
public class ModuleLicense {
    private final String licenseType;

    public ModuleLicense(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getLicenseType() {
        return licenseType;
    }
}
