/*
 * Receives the Haystack data source edit form over DWR. saveDataSource copies the submitted
 * polling, connection, timeout and credential settings onto the data source the current HTTP user
 * is editing, then passes it to the inherited save, whose ProcessResult carries any validation
 * messages. savePointLocator passes the point's id, XID, name and locator to the inherited point
 * validation.
 */
package com.tallaren.mango.haystack.dwr;

import com.tallaren.mango.haystack.vo.HaystackDataSourceVO;
import com.tallaren.mango.haystack.vo.HaystackPointLocatorVO;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.vo.dataSource.BasicDataSourceVO;
import com.serotonin.m2m2.web.dwr.DataSourceEditDwr;
import com.serotonin.m2m2.web.dwr.util.DwrPermission;

public class HaystackDataSourceDwr extends DataSourceEditDwr {

    @DwrPermission(user = true)
    public ProcessResult saveDataSource(BasicDataSourceVO basic, int updatePeriods, int updatePeriodType, boolean quantize, String uri, String username, String password, int connectTimeout, int readTimeout) {
        // The cast expects the user's edit session to hold a Haystack data source, so this form
        // must have been opened for this type.
        HaystackDataSourceVO ds = (HaystackDataSourceVO) Common.getHttpUser().getEditDataSource();

        // The common fields go first, then the Haystack-specific ones, all before the single save
        // attempt.
        setBasicProps(ds, basic);
        ds.setUpdatePeriods(updatePeriods);
        ds.setUpdatePeriodType(updatePeriodType);
        ds.setQuantize(quantize);
        ds.setUri(uri);
        ds.setUsername(username);
        ds.setPassword(password);
        ds.setConnectTimeout(connectTimeout);
        ds.setReadTimeout(readTimeout);
        return tryDataSourceSave(ds);
    }

    @DwrPermission(user = true)
    public ProcessResult savePointLocator(int id, String xid, String name, HaystackPointLocatorVO locator) {
        return validatePoint(id, xid, name, locator, null);
    }
    
}
