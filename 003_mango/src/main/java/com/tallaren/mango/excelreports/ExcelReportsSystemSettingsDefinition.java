package com.tallaren.mango.excelreports;

import java.util.HashMap;
import java.util.Map;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.module.SystemSettingsDefinition;
import com.serotonin.m2m2.rt.maint.work.WorkItem;
import com.tallaren.mango.excelreports.rt.ExcelReportWorkItem;

/**
 * Defaults of the module's settings: reports are purged after one month, and run at medium priority.
 */
public class ExcelReportsSystemSettingsDefinition extends SystemSettingsDefinition {

	@Override
	public String getDescriptionKey() {
		return "header.excelreports";
	}

	@Override
	public String getSectionJspPath() {
		return null;
	}

	@Override
	public Map<String, Object> getDefaultValues() {
		Map<String, Object> defaults = new HashMap<>();
		defaults.put(ExcelReportPurgeDefinition.REPORT_PURGE_PERIOD_TYPE, Common.TimePeriods.MONTHS);
		defaults.put(ExcelReportPurgeDefinition.REPORT_PURGE_PERIODS, 1);
		defaults.put(ExcelReportWorkItem.REPORT_WORK_ITEM_PRIORITY, WorkItem.PRIORITY_MEDIUM);
		return defaults;
	}

	@Override
	public Integer convertToValueFromCode(String key, String code) {
		if (ExcelReportPurgeDefinition.REPORT_PURGE_PERIOD_TYPE.equals(key))
			return Common.TIME_PERIOD_CODES.getId(code);
		return null;
	}

	@Override
	public String convertToCodeFromValue(String key, Integer value) {
		if (ExcelReportPurgeDefinition.REPORT_PURGE_PERIOD_TYPE.equals(key))
			return Common.TIME_PERIOD_CODES.getCode(value);
		return null;
	}

	@Override
	public void validateSettings(Map<String, Object> settings, ProcessResult response) {
		Object type = settings.get(ExcelReportPurgeDefinition.REPORT_PURGE_PERIOD_TYPE);
		if (type != null && !Common.TIME_PERIOD_CODES.isValidId(toInt(type)))
			response.addContextualMessage(ExcelReportPurgeDefinition.REPORT_PURGE_PERIOD_TYPE, "validate.invalidValue");
		Object periods = settings.get(ExcelReportPurgeDefinition.REPORT_PURGE_PERIODS);
		if (periods != null && toInt(periods) < 0)
			response.addContextualMessage(ExcelReportPurgeDefinition.REPORT_PURGE_PERIODS, "validate.invalidValue");
		Object priority = settings.get(ExcelReportWorkItem.REPORT_WORK_ITEM_PRIORITY);
		if (priority != null && (toInt(priority) < WorkItem.PRIORITY_HIGH || toInt(priority) > WorkItem.PRIORITY_LOW))
			response.addContextualMessage(ExcelReportWorkItem.REPORT_WORK_ITEM_PRIORITY, "validate.invalidValue");
	}

	private static int toInt(Object value) {
		try {
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
