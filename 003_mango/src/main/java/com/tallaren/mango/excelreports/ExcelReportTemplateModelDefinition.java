/*
 * Registers the REST model type EXCEL_REPORT_TEMPLATE and ties it to ExcelReportTemplateModel,
 * with createModel building a fresh instance each time it is called.
 */
package com.tallaren.mango.excelreports;

import com.tallaren.mango.rest.v2.excelreports.model.ExcelReportTemplateModel;
import com.serotonin.m2m2.module.ModelDefinition;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractVoModel;

public class ExcelReportTemplateModelDefinition extends ModelDefinition {

	public static final String TYPE_NAME = "EXCEL_REPORT_TEMPLATE";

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
		return new ExcelReportTemplateModel();
	}
	
	/**
	 * Because equals is used, only ExcelReportTemplateModel itself is supported. A subclass would
	 * not match.
	 */
	@Override
	public boolean supportsClass(Class<?> clazz) {
		return ExcelReportTemplateModel.class.equals(clazz);
	}

	@Override
	public Class<? extends AbstractRestModel<?>> getModelClass() {
		return ExcelReportTemplateModel.class;
	}
	
}
