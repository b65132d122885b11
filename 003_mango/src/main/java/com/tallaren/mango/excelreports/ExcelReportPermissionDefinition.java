/*
 * Defines the excelreports.view permission, labelled by excelreports.permission.view. It gates the
 * menu entry, the page and the template file store, and by default it goes to the user group.
 */
package com.tallaren.mango.excelreports;

import com.serotonin.m2m2.module.PermissionDefinition;

import java.util.ArrayList;
import java.util.List;

public class ExcelReportPermissionDefinition extends PermissionDefinition {
	
	public static final String PERMISSION = "excelreports.view";
	
	@Override
	public String getPermissionKey() {
		return "excelreports.permission.view";
	}
	@Override
	public String getPermissionTypeName() {
		return PERMISSION;
	}
	@Override
	public List<String> getDefaultGroups() {
		List<String> groups = new ArrayList<String>();
		groups.add("user");
		return groups;
	}

}
