/*
 * Widens the xid column of both excel report tables to a 100-character string and makes it NOT
 * NULL, with one statement set per supported database because the ALTER syntax differs between
 * them. upgrade() maps each database type name to its array and hands the map to the base class's
 * runScript, and getNewSchemaVersion names the schema version that follows this step.
 */
package com.tallaren.mango.excelreports.upgrade;

import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.db.upgrade.DBUpgrade;

import java.util.HashMap;
import java.util.Map;

public class Upgrade1 extends DBUpgrade {

	@Override
	protected void upgrade() throws Exception {
		
		Map<String, String[]> scripts = new HashMap<>();
		scripts.put(DatabaseProxy.DatabaseType.MYSQL.name(), mysql);
		scripts.put(DatabaseProxy.DatabaseType.H2.name(), h2);
		scripts.put(DatabaseProxy.DatabaseType.MSSQL.name(), mssql);
		scripts.put(DatabaseProxy.DatabaseType.POSTGRES.name(), postgres);
		runScript(scripts);

	}

	@Override
	protected String getNewSchemaVersion() {
		return "2";
	}
	private final String mysql[] = new String[] {
			"ALTER TABLE excelReportTemplates MODIFY COLUMN xid VARCHAR(100) NOT NULL;",
			"ALTER TABLE excelReports MODIFY COLUMN xid VARCHAR(100) NOT NULL;"
	};
	private final String h2[] = new String[] {
			"ALTER TABLE excelReportTemplates ALTER COLUMN xid VARCHAR(100) NOT NULL;",
			"ALTER TABLE excelReports ALTER COLUMN xid VARCHAR(100) NOT NULL;"
	};
	/**
	 * SQL Server uses NVARCHAR for the same 100-character limit.
	 */
	private final String mssql[] = new String[] {
			"ALTER TABLE excelReportTemplates ALTER COLUMN xid NVARCHAR(100) NOT NULL;",
			"ALTER TABLE excelReports ALTER COLUMN xid NVARCHAR(100) NOT NULL;"
	};
	/**
	 * PostgreSQL sets the type and the NOT NULL constraint as two ALTER COLUMN actions, chained
	 * with a comma in one statement per table.
	 */
	private final String postgres[] = new String[] {
			"ALTER TABLE excelReportTemplates ALTER COLUMN xid TYPE VARCHAR(100), ALTER COLUMN xid SET NOT NULL;",
			"ALTER TABLE excelReports ALTER COLUMN xid TYPE VARCHAR(100), ALTER COLUMN xid SET NOT NULL;"
	};
}
