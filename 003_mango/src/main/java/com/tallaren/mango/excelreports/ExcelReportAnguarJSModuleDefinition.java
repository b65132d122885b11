/*
 * Registers the module's AngularJS script, telling the platform to load the file at
 * /angular/excelReports.js.
 */
package com.tallaren.mango.excelreports;

import com.serotonin.m2m2.module.AngularJSModuleDefinition;

public class ExcelReportAnguarJSModuleDefinition extends AngularJSModuleDefinition{

	@Override
	public String getJavaScriptFilename() {
		return "/angular/excelReports.js";
	}
	
}
