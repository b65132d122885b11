package com.serotonin.m2m2.module.license;

import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.module.Module;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;

/**
 * Stand-in core: the number of points that the data sources of one type may hold together. The limit
 * applies while the module has no licence; with one, the licensed limit does (null: none). A new point is
 * refused (DataPointVO.validate, before every save) when the limit is reached.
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

    /** Adds a message where a new point of the data source would pass the limit of its type. */
    public void validateNewPoint(ProcessResult response, DataSourceVO<?> ds) {
        if (ds == null || ds.getDefinition() == null || !dataSourceType.equals(ds.getDefinition().getDataSourceTypeName()))
            return;
        Module module = ModuleRegistry.getModule(moduleName);
        Integer limit = module == null || module.license() == null ? Integer.valueOf(unlicensedLimit) : licensedLimit;
        if (limit == null)
            return;
        int count = 0;
        for (DataPointVO dp : DataPointDao.getInstance().getAll())
            if (dataSourceType.equals(dp.getDataSourceTypeName()))
                count++;
        if (count >= limit)
            response.addGenericMessage("license.dataSourcePointLimit", dataSourceType, limit);
    }
}
