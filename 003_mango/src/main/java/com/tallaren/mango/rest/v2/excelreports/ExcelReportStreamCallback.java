/*
 * Per-row filter for the non-admin report query stream: filter returns true for every report the
 * user lacks read permission on, so those reports are kept out of the results.
 */
package com.tallaren.mango.rest.v2.excelreports;

import com.tallaren.mango.excelreports.dao.ExcelReportDao;
import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.tallaren.mango.rest.v2.excelreports.model.ExcelReportModel;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v1.MangoVoRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.model.FilteredVoStreamCallback;

public class ExcelReportStreamCallback extends FilteredVoStreamCallback<ExcelReportVO, ExcelReportModel, ExcelReportDao>{

	/**
	 * Fixed at construction; the controller creates one callback per request for the requesting
	 * user.
	 */
	private User user;

	public ExcelReportStreamCallback(MangoVoRestController<ExcelReportVO, ExcelReportModel, ExcelReportDao> controller, User user) {
		super(controller);
		this.user = user;
	}

	@Override
	protected boolean filter(ExcelReportVO vo) {
		return !vo.hasReadPermission(user);
	}

}
