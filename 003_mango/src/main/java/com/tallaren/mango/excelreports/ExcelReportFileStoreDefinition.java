/*
 * Declares the file store for Excel report templates under the name EXCEL_REPORT_TEMPLATES. Both
 * reading and writing require the same excelreports.view permission that governs access to
 * reports.
 */
package com.tallaren.mango.excelreports;

import com.serotonin.m2m2.module.FileStoreDefinition;

public class ExcelReportFileStoreDefinition extends FileStoreDefinition {

	public static final String STORE_NAME = "EXCEL_REPORT_TEMPLATES";
	
	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	protected String getReadPermissionTypeName() {
		return ExcelReportPermissionDefinition.PERMISSION;
	}

	@Override
	protected String getWritePermissionTypeName() {
		return ExcelReportPermissionDefinition.PERMISSION;
	}

}
