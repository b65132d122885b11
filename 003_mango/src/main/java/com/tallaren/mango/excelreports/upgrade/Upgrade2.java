/*
 * Adds a required fileStoreName column to the template table, then moves any template files from
 * the module's old web/templates folder into the EXCEL_REPORT_TEMPLATES file store. The SQL runs
 * first through runScript, chosen by database type name, and the file move runs after it. Every
 * existing row is given that same store name, so each row points at the store its file has just
 * been moved into.
 */
package com.tallaren.mango.excelreports.upgrade;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.db.upgrade.DBUpgrade;
import com.serotonin.m2m2.module.Module;
import com.serotonin.m2m2.module.ModuleRegistry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class Upgrade2 extends DBUpgrade {
	@Override
	protected void upgrade() throws Exception {
		
		Map<String, String[]> scripts = new HashMap<>();
		scripts.put(DatabaseProxy.DatabaseType.MYSQL.name(), mysql);
		scripts.put(DatabaseProxy.DatabaseType.H2.name(), h2);
		scripts.put(DatabaseProxy.DatabaseType.MSSQL.name(), mssql);
		scripts.put(DatabaseProxy.DatabaseType.POSTGRES.name(), postgres);
		runScript(scripts);
		
		//Move Existing Templates to New File Store
		Module me = ModuleRegistry.getModule("excelReports");
		
		// The old location is MA_HOME followed by the module's directory path and web/templates;
		// if that path is not a directory, no files are moved.
		File oldTemplateDirectory = new File(Common.MA_HOME + me.getDirectoryPath() + File.separator + "web" + File.separator + "templates" + File.separator);
	    File newFileStore = ModuleRegistry.getFileStoreDefinition("EXCEL_REPORT_TEMPLATES").getRoot();
	    
	    // The store root is created first so the moves below have a target folder.
	    if(!newFileStore.exists())
	    	newFileStore.mkdirs();
	    
		//Move files from old directory to new 
		if(oldTemplateDirectory.isDirectory()) {
			// Each entry is moved by name into the store root; REPLACE_EXISTING makes a same-named
			// file already in the store get overwritten instead of failing the upgrade.
			for(File f : oldTemplateDirectory.listFiles())
				Files.move(f.toPath(), new File(newFileStore, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	    
	}

	@Override
	protected String getNewSchemaVersion() {
		return "3";
	}
	/**
	 * Three steps in this order: add the column as nullable, fill every existing row, then add NOT
	 * NULL. Adding NOT NULL before the fill would fail on a table that already holds rows.
	 */
	private final String mysql[] = new String[] {
			"ALTER TABLE excelReportTemplates ADD COLUMN fileStoreName VARCHAR(100);",
			"UPDATE excelReportTemplates SET fileStoreName='EXCEL_REPORT_TEMPLATES';",
			"ALTER TABLE excelReportTemplates MODIFY COLUMN fileStoreName VARCHAR(100) NOT NULL"
	};
	private final String h2[] = new String[] {
			"ALTER TABLE excelReportTemplates ADD COLUMN fileStoreName VARCHAR(100);",
			"UPDATE excelReportTemplates SET fileStoreName='EXCEL_REPORT_TEMPLATES';",
			"ALTER TABLE excelReportTemplates ALTER COLUMN fileStoreName VARCHAR(100) NOT NULL"
	};
	private final String mssql[] = new String[] {
			"ALTER TABLE excelReportTemplates ADD fileStoreName NVARCHAR(100);",
			"UPDATE excelReportTemplates SET fileStoreName='EXCEL_REPORT_TEMPLATES';",
			"ALTER TABLE excelReportTemplates ALTER COLUMN fileStoreName NVARCHAR(100) NOT NULL"
	};
	/**
	 * PostgreSQL only needs SET NOT NULL in the last step, because the type was already fixed by
	 * the ADD.
	 */
	private final String postgres[] = new String[] {
			"ALTER TABLE excelReportTemplates ADD COLUMN fileStoreName VARCHAR(100);",
			"UPDATE excelReportTemplates SET fileStoreName='EXCEL_REPORT_TEMPLATES';",
			"ALTER TABLE excelReportTemplates ALTER COLUMN fileStoreName SET NOT NULL"
	};
}
