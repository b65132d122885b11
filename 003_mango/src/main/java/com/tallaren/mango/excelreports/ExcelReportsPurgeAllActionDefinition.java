/*
 * Registers the system action "excelReportPurgeAll", which is gated by the purge permission and
 * accepts any input. Its task runs on a one-time trigger and deletes every report that ran before
 * the task's run time and is not flagged to prevent purging. It then stores the number deleted in
 * its results.
 */
package com.tallaren.mango.excelreports;

import com.fasterxml.jackson.databind.JsonNode;
import com.tallaren.mango.excelreports.dao.ExcelReportDao;
import com.tallaren.mango.rest.v2.model.RestValidationResult;
import com.serotonin.m2m2.module.SystemActionDefinition;
import com.serotonin.m2m2.util.timeout.SystemActionTask;
import com.serotonin.timer.OneTimeTrigger;

public class ExcelReportsPurgeAllActionDefinition extends SystemActionDefinition {

    private final String KEY = "excelReportPurgeAll";
    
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
            super(new OneTimeTrigger(0L), "Excel Purge All Reports Status Poller", "EXCEL_REPORT_PURGE_ALL_POLLER", 5);
        }

        @Override
        public void runImpl(long runtime) {

            // The run time itself is the cutoff, so every unprotected report that ran before this
            // task is removed. purgeReportsBefore deletes the files first and then the rows.
            int cnt = ExcelReportDao.getInstance().purgeReportsBefore(runtime);
            if(cnt > 0) {
                LOG.info("Excel Report purge ended, " + cnt +" report instances deleted");
            }
            // The count is stored even when it is zero, although the log line is written only for
            // a positive count.
            results.put("deleted", cnt);

        }
    }
}
