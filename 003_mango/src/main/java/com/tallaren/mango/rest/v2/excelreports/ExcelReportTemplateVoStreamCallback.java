/*
 * Per-row filter for template query streams: filter returns true for every template the user
 * cannot edit. Edit permission, not read permission, is the test, matching the run endpoints and
 * the template WebSocket.
 */
package com.tallaren.mango.rest.v2.excelreports;

import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.rest.v2.excelreports.model.ExcelReportTemplateModel;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v1.MangoVoRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.model.FilteredVoStreamCallback;

public class ExcelReportTemplateVoStreamCallback extends FilteredVoStreamCallback<ExcelReportTemplateVO, ExcelReportTemplateModel, ExcelReportTemplateDao>{

	/**
	 * Fixed at construction, so each callback instance filters for a single user.
	 */
	private User user;

	public ExcelReportTemplateVoStreamCallback(MangoVoRestController<ExcelReportTemplateVO, ExcelReportTemplateModel, ExcelReportTemplateDao> controller, User user) {
		super(controller);
		this.user = user;
	}

	@Override
	protected boolean filter(ExcelReportTemplateVO vo) {
		return !vo.hasEditPermission(user);
	}

}
