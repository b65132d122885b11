/*
 * Adds the Excel reports entry to the user menu. The entry is labelled by the header.excelreports
 * key, shows an Excel icon and links to /excel-reports.shtm.
 */
package com.tallaren.mango.excelreports;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.module.MenuItemDefinition;
import com.serotonin.m2m2.vo.permission.Permissions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExcelReportMenuItemDefinition extends MenuItemDefinition {
	
	@Override
	public Visibility getVisibility(){
		return Visibility.USER;
	}

	@Override
	public String getTextKey(HttpServletRequest request, HttpServletResponse response) {
		return "header.excelreports";
	}

	@Override
	public String getImage(HttpServletRequest request, HttpServletResponse response) {
		return "web/images/excel-16.png";
	}

	@Override
	public String getHref(HttpServletRequest request, HttpServletResponse response) {
		return "/excel-reports.shtm";
	}
	
    /**
     * The entry shows only when the request's user holds the permission value stored under the
     * excelreports.view system setting. ExcelReportUriMapping applies the same check to the page,
     * so the menu and the page agree on who gets in.
     */
    @Override
	public boolean isVisible(HttpServletRequest request, HttpServletResponse response) {
    	return Permissions.hasPermission(Common.getUser(request), SystemSettingsDao.instance.getValue(ExcelReportPermissionDefinition.PERMISSION));
	}
}
