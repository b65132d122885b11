/*
 * Maps the cloudConnect module's license type to one of three integer states: UNLICENSED,
 * PAID_CORE or PAID.
 */
package com.tallaren.mango.cloudConnect;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.util.license.ModuleLicense;

public class CloudConnectLicenseUtils {

    public static final String MODULE_NAME = "cloudConnect";
    public static final int UNLICENSED_TIMEOUT_MINUTES = 10;
    public static final int UNLICENSED_RUNS_ALLOWED = 3;

    public static final int UNLICENSED = -1;
    public static final int PAID_CORE = 0;
    public static final int PAID = 1;

    private static final String paidCore = "paidCore";
    private static final String paid = "paid";
    private static final String unrestricted = "unrestricted";

    public static int getLicenseState() {
        ModuleLicense license = ModuleRegistry.getModule(MODULE_NAME).license();
        if (license != null) {
            if (paidCore.equals(license.getLicenseType())) {
                return PAID_CORE;
            } else if (paid.equals(license.getLicenseType())) {
                return PAID;
            } else if (unrestricted.equals(license.getLicenseType())) {
                // The unrestricted license type gives the same state as paid.
                return PAID;
            }
        }
        // Reached when there is no module license or its type matches none of the three names. For
        // example, a null license with Common.isFree() true gives UNLICENSED (-1), and with
        // neither flag set it gives PAID_CORE (0).
        return Common.isFree() || Common.isInvalid() ? UNLICENSED : PAID_CORE;
    }
}
