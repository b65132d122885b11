/*
 * Reports, as a system info value, how many files are in the report directory held by
 * ExcelReportsCommon. The count is read from the file system on every getValue call.
 */
package com.tallaren.mango.excelreports;

import com.serotonin.m2m2.module.SystemInfoDefinition;
import com.serotonin.util.DirectoryInfo;
import com.serotonin.util.DirectoryUtils;

public class ExcelReportFileCountInfoDefinition extends SystemInfoDefinition<Integer> {

	public final String KEY = "excelReportFilesCount";
	
	
	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public Integer getValue() {
		DirectoryInfo info = DirectoryUtils.getSize(ExcelReportsCommon.instance.reportDirectory);
		return info.getCount();
	}

	@Override
	public String getDescriptionKey() {
		return "excelreports.filesCount";
	}

}
