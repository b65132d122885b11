/*
 * Purges stored report instances that are older than a retention period read from two system
 * settings, a period type and a count, whenever the platform runs this purge with a runtime
 * timestamp.
 */
package com.tallaren.mango.excelreports;

import com.tallaren.mango.excelreports.dao.ExcelReportDao;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.module.PurgeDefinition;
import com.serotonin.m2m2.util.DateUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

/**
 * Simple report purge module element definition
 *
 */
public class ExcelReportPurgeDefinition extends PurgeDefinition{
	private static final Log LOG = LogFactory.getLog(ExcelReportPurgeDefinition.class);
	
	public static final String REPORT_PURGE_PERIOD_TYPE = "excelreports.REPORT_PURGE_PERIOD_TYPE";
	public static final String REPORT_PURGE_PERIODS = "excelreports.REPORT_PURGE_PERIODS";
	
	@Override
    public void execute(long runtime) {
		// Truncating to the start of the day makes the cutoff ignore the time of day. For example,
		// a run at 14:30 with settings meaning 7 days sets the cutoff to midnight seven days
		// earlier.
		DateTime cutoff = DateUtils.truncateDateTime(new DateTime(runtime), Common.TimePeriods.DAYS);
		cutoff = DateUtils.minus(cutoff, 
				SystemSettingsDao.instance.getIntValue(REPORT_PURGE_PERIOD_TYPE),
				SystemSettingsDao.instance.getIntValue(REPORT_PURGE_PERIODS));
		// The DAO returns how many reports it removed. Logging only a positive count keeps runs
		// that delete nothing out of the log.
		int deleteCount = ExcelReportDao.getInstance().purgeReportsBefore(cutoff.getMillis());
		if(deleteCount > 0) LOG.info("Report purge ended, " + deleteCount + " report instances deleted");
    }
}
