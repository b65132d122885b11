/*
 * Maps the path /excel-reports.shtm to the web/excelReports.jsp page and guards that page with a
 * custom permission check.
 */
package com.tallaren.mango.excelreports;

import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.module.UriMappingDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.UrlHandler;

public class ExcelReportUriMapping extends UriMappingDefinition {

	@Override
	public Permission getPermission() {
		return Permission.CUSTOM;
	}
	
	/**
	 * Since getPermission returns CUSTOM, this method holds the page's access rule. The user must
	 * hold the permission value stored under the excelreports.view system setting, the same rule
	 * the menu item uses.
	 */
	@Override
	public boolean hasCustomPermission(User user) {
    	return Permissions.hasPermission(user, SystemSettingsDao.instance.getValue(ExcelReportPermissionDefinition.PERMISSION));
	}

	@Override
	public String getPath() {
		return "/excel-reports.shtm";
	}

	@Override
	public UrlHandler getHandler() {
		return null;
	}

	@Override
	public String getJspPath() {
		return "web/excelReports.jsp";
	}

}
