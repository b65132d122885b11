/*
 * At module startup, with initialization priority 20, the runtime manager loads every stored
 * report template and schedules a report job for each one. A template whose scheduling throws
 * ShouldNeverHappenException is logged and skipped, so the remaining templates are still
 * scheduled. terminate does nothing.
 */
package com.tallaren.mango.excelreports;

import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.tallaren.mango.excelreports.rt.ExcelReportJob;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.module.RuntimeManagerDefinition;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RTMDefinition extends RuntimeManagerDefinition {

    private static final Log LOG = LogFactory.getLog(RTMDefinition.class);

    @Override
    public int getInitializationPriority() {
        return 20;
    }

    @Override
    public void initialize(boolean safe) {
        //Init our Tasks
        List<ExcelReportTemplateVO> templates = ExcelReportTemplateDao.getInstance().getAll();
        // The loop has no braces; the try statement is its whole body. Exceptions of any other
        // type are not caught and stop the loop.
        for(ExcelReportTemplateVO template : templates)
            try {
                ExcelReportJob.scheduleReportJob(template);
            }catch (ShouldNeverHappenException e) {
                LOG.error("Error starting report " + template.getName(), e);
            }
    }

    @Override
    public void terminate() {}
}
