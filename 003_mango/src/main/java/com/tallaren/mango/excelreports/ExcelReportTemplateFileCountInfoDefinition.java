/*
 * Reports how many files are in the root folder of the EXCEL_REPORT_TEMPLATES file store. The root
 * is looked up through the file store DAO on each call, so the count follows wherever that store
 * is configured rather than the report directory.
 */
package com.tallaren.mango.excelreports;

import com.serotonin.m2m2.db.dao.FileStoreDao;
import com.serotonin.m2m2.module.SystemInfoDefinition;
import com.serotonin.util.DirectoryInfo;
import com.serotonin.util.DirectoryUtils;

public class ExcelReportTemplateFileCountInfoDefinition extends SystemInfoDefinition<Integer> {

	public final String KEY = "excelReportTemplateFilesCount";
	
	
	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public Integer getValue() {
		DirectoryInfo info = DirectoryUtils.getSize(FileStoreDao.getInstance().getFileStoreDefinition(ExcelReportFileStoreDefinition.STORE_NAME).getRoot());
		return info.getCount();
	}

	@Override
	public String getDescriptionKey() {
		return "excelreports.templateFilesCount";
	}

}
