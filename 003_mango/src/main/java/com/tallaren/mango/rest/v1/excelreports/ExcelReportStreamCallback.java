/*
 * Filters report query results item by item for one user, using
 * ExcelReportRestController.hasReportReadPermission to decide each report.
 */
package com.tallaren.mango.rest.v1.excelreports;

import com.tallaren.mango.excelreports.dao.ExcelReportDao;
import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.tallaren.mango.rest.v1.excelreports.model.ExcelReportModel;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v1.MangoVoRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.model.FilteredVoStreamCallback;

public class ExcelReportStreamCallback extends FilteredVoStreamCallback<ExcelReportVO, ExcelReportModel, ExcelReportDao> {

    private User user;

    public ExcelReportStreamCallback(MangoVoRestController<ExcelReportVO, ExcelReportModel, ExcelReportDao> controller, User user) {
        super(controller);
        this.user = user;
    }

    @Override
    protected boolean filter(ExcelReportVO vo) {
        return !ExcelReportRestController.hasReportReadPermission(user, vo);
    }
}
