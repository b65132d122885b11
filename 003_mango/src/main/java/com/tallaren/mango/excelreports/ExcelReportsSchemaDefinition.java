package com.tallaren.mango.excelreports;

import com.serotonin.m2m2.module.DatabaseSchemaDefinition;

/**
 * The module's tables: both are created on a new install, older schemas are upgraded by the classes of the
 * upgrade package.
 */
public class ExcelReportsSchemaDefinition extends DatabaseSchemaDefinition {

	@Override
	public String getNewInstallationCheckTableName() {
		return "excelReportTemplates";
	}

	@Override
	public String getInstallScript() {
		return "createTables-H2.sql";
	}

	@Override
	public String getUpgradePackage() {
		return "com.tallaren.mango.excelreports.upgrade";
	}

	@Override
	public int getDatabaseSchemaVersion() {
		return 3;
	}
}
