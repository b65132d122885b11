package com.serotonin.m2m2.module.license;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.Module;
import com.serotonin.m2m2.module.ModuleRegistry;

/**
 * Stand-in core: the number of points that the data sources of one type may hold together. The limit
 * applies while the module has no licence; with one, the licensed limit does (null: none). The core checks
 * it when a new point is saved.
 */
public class DataSourceTypePointsLimit implements LicenseEnforcement {
    private final String moduleName;
    private final String dataSourceType;
    private final int unlicensedLimit;
    private final Integer licensedLimit;

    public DataSourceTypePointsLimit(String moduleName, String dataSourceType, int unlicensedLimit,
            Integer licensedLimit) {
        this.moduleName = moduleName;
        this.dataSourceType = dataSourceType;
        this.unlicensedLimit = unlicensedLimit;
        this.licensedLimit = licensedLimit;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    /** Refuses one more point when the data sources of this type already hold pointCount points. */
    public void checkLimit(int pointCount) {
        Module module = ModuleRegistry.getModule(moduleName);
        Integer limit = module == null || module.license() == null ? Integer.valueOf(unlicensedLimit) : licensedLimit;
        if (limit != null && pointCount >= limit)
            throw new LicenseViolatedException(new TranslatableMessage("license.dataSourcePointLimit", dataSourceType,
                    limit));
    }
}
