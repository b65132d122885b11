/*
 * Registers the REST model type EXCEL_REPORT and ties it to ExcelReportModel, with createModel
 * building a fresh instance for each call.
 */
package com.tallaren.mango.excelreports;

import com.tallaren.mango.rest.v2.excelreports.model.ExcelReportModel;
import com.serotonin.m2m2.module.ModelDefinition;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractVoModel;

public class ExcelReportModelDefinition extends ModelDefinition {

	public static final String TYPE_NAME = "EXCEL_REPORT";

	@Override
	public String getModelKey() {
		return null;
	}

	@Override
	public String getModelTypeName() {
		return TYPE_NAME;
	}

	@Override
	public AbstractVoModel<?> createModel() {
		return new ExcelReportModel();
	}
	
	/**
	 * The equals comparison matches only ExcelReportModel itself, so subclasses are not reported
	 * as supported.
	 */
	@Override
	public boolean supportsClass(Class<?> clazz) {
		return ExcelReportModel.class.equals(clazz);
	}

	@Override
	public Class<? extends AbstractRestModel<?>> getModelClass() {
		return ExcelReportModel.class;
	}
	
}
