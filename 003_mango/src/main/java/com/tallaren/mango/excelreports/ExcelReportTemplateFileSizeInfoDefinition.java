/*
 * Reports the total size of the root folder of the EXCEL_REPORT_TEMPLATES file store. The root is
 * looked up through the file store DAO on each call, so the figure tracks the store's configured
 * location rather than the report directory.
 */
package com.tallaren.mango.excelreports;

import com.serotonin.m2m2.db.dao.FileStoreDao;
import com.serotonin.m2m2.module.SystemInfoDefinition;
import com.serotonin.util.DirectoryInfo;
import com.serotonin.util.DirectoryUtils;

public class ExcelReportTemplateFileSizeInfoDefinition extends SystemInfoDefinition<Long> {

	public final String KEY = "excelReportsTemplateFilesSize";
	
	
	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public Long getValue() {
		DirectoryInfo info = DirectoryUtils.getSize(FileStoreDao.getInstance().getFileStoreDefinition(ExcelReportFileStoreDefinition.STORE_NAME).getRoot());
		return info.getSize();
	}

	@Override
	public String getDescriptionKey() {
		return "excelreports.templateFilesSize";
	}

}
