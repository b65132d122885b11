/*
 * Reports, as a system info value, the total size of the report directory held by
 * ExcelReportsCommon. The size is measured on the file system each time getValue is called.
 */
package com.tallaren.mango.excelreports;

import com.serotonin.m2m2.module.SystemInfoDefinition;
import com.serotonin.util.DirectoryInfo;
import com.serotonin.util.DirectoryUtils;

public class ExcelReportFileSizeInfoDefinition extends SystemInfoDefinition<Long> {

	public final String KEY = "excelReportFilesSize";
	
	
	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public Long getValue() {
		DirectoryInfo info = DirectoryUtils.getSize(ExcelReportsCommon.instance.reportDirectory);
		return info.getSize();
	}

	@Override
	public String getDescriptionKey() {
		return "excelreports.filesSize";
	}

}
