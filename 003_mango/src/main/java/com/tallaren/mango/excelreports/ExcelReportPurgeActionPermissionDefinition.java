/*
 * Defines the action.excelReportPurge permission, labelled by excelreports.permission.purge. Other
 * code refers to its type name through the PERMISSION constant rather than repeating the string.
 */
package com.tallaren.mango.excelreports;

import com.serotonin.m2m2.module.PermissionDefinition;

import java.util.List;

public class ExcelReportPurgeActionPermissionDefinition extends PermissionDefinition {
	
	public static final String PERMISSION = "action.excelReportPurge";
	
	@Override
	public String getPermissionKey() {
		return "excelreports.permission.purge";
	}
	@Override
	public String getPermissionTypeName() {
		return PERMISSION;
	}
	@Override
	//Do not automatically assign to any group
	public List<String> getDefaultGroups() {
		return null;
	}

}
