/*
 * Registers the system action "excelReportPurgeUsingSettings", which is gated by the same purge
 * permission as the purge-all action and accepts any input. Its one-time task derives a cutoff
 * from the system settings for the purge period type and the number of periods. It then deletes
 * unprotected reports that ran before that cutoff and stores the number deleted in its results.
 */
package com.tallaren.mango.excelreports;

import com.fasterxml.jackson.databind.JsonNode;
import com.tallaren.mango.excelreports.dao.ExcelReportDao;
import com.tallaren.mango.rest.v2.model.RestValidationResult;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.module.SystemActionDefinition;
import com.serotonin.m2m2.util.DateUtils;
import com.serotonin.m2m2.util.timeout.SystemActionTask;
import com.serotonin.timer.OneTimeTrigger;

import org.joda.time.DateTime;

public class ExcelReportsPurgeWithSettingsActionDefinition extends SystemActionDefinition {

    private final String KEY = "excelReportPurgeUsingSettings";

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public SystemActionTask getTaskImpl(JsonNode input) {
        return new Action();
    }

    @Override
    protected String getPermissionTypeName() {
        return ExcelReportPurgeActionPermissionDefinition.PERMISSION;
    }

    @Override
    protected RestValidationResult validateImpl(JsonNode input) {
        return new RestValidationResult();
    }


    class Action extends SystemActionTask {

        public Action() {
            super(new OneTimeTrigger(0L), "Excel Purge Reports Status Poller", "EXCEL_REPORT_PURGE_POLLER", 5);
        }

        @Override
        public void runImpl(long runtime) {


            DateTime now = new DateTime(runtime);
            //Truncate to the start of the day
            now = DateUtils.truncateDateTime(now, Common.TimePeriods.DAYS);
            // The configured number of periods of the configured type is subtracted from midnight
            // at the start of the run day. For example, with a period type of days and 30 periods,
            // a run at 15:30 gives a cutoff of midnight 30 days earlier. A report that ran at
            // 10:00 on that earlier day is therefore kept.
            now = DateUtils.minus(now, SystemSettingsDao.instance.getIntValue(ExcelReportPurgeDefinition.REPORT_PURGE_PERIOD_TYPE), SystemSettingsDao.instance.getIntValue(ExcelReportPurgeDefinition.REPORT_PURGE_PERIODS));
            long cutoff = now.getMillis();


            // Because the start point is truncated to the day, every run within the same day uses
            // the same cutoff.
            int cnt = ExcelReportDao.getInstance().purgeReportsBefore(cutoff);
            if(cnt > 0) {
                LOG.info("Excel Report purge ended, " + cnt +" report instances deleted");
            }
            results.put("deleted", cnt);

        }
    }
}
