/*
 * Supplies the template query stream with a filter tied to one user, delegating the decision to
 * the controller's static edit-permission helper.
 */
package com.tallaren.mango.rest.v1.excelreports;

import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.rest.v1.excelreports.model.ExcelReportTemplateModel;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v1.MangoVoRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.model.FilteredVoStreamCallback;

public class ExcelReportTemplateVoStreamCallback extends FilteredVoStreamCallback<ExcelReportTemplateVO, ExcelReportTemplateModel, ExcelReportTemplateDao> {
    private User user;
    
    public ExcelReportTemplateVoStreamCallback(MangoVoRestController<ExcelReportTemplateVO, ExcelReportTemplateModel, ExcelReportTemplateDao> controller, User user) {
        super(controller);
        this.user = user;
    }

    @Override
    protected boolean filter(ExcelReportTemplateVO vo) {
        // Returns true exactly when the user may not edit the template, which includes a null user
        // or template.
        return !ExcelReportTemplateRestController.hasTemplateEditPermission(user, vo);
    }
}
