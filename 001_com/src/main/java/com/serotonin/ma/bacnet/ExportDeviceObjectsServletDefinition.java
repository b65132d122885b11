package com.serotonin.ma.bacnet;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.emport.AbstractSheetEmporter;
import com.serotonin.m2m2.vo.emport.SpreadsheetEmporter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportDeviceObjectsServletDefinition extends ServletDefinition {

	@Override
	public HttpServlet getServlet() {
		return new ExportDeviceObjectsServlet();
	}

	@Override
	public String getUriPattern() {
		return "/bacnet/data/*";
	}

	public static class ExportDeviceObjectsServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		
		protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		        throws IOException {

			// Only logged-in users may export
			User user = Common.getHttpUser();
			// With no session user the method returns without writing a body or setting an error
			// status.
			if (user == null) {
				return;
			}

			// For example, /x/all-discovered.xlsx gives the last segment all-discovered.xlsx and
			// the key all-discovered, since any text after the first dot is dropped. A path that
			// does not end in .xlsx gets no output.
			String pathInfo = req.getPathInfo();
			if (pathInfo != null && pathInfo.endsWith(".xlsx")) {
				String[] segments = pathInfo.split("/");
				String[] parts = segments[segments.length - 1].split("\\.");

				String listId = parts[0];
				exportExcel(resp, listId);
			}
		}
		
		private void exportExcel(HttpServletResponse resp, String key) throws IOException {

			resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

			List<BACnetDiscoveryData> list;
			if (key.equalsIgnoreCase("all-discovered")) {
				list = BACnetDiscoveryDataManager.instance.getAllData();
			} else {
				BACnetDiscoveryData data = BACnetDiscoveryDataManager.instance.getData(key);
				list = new ArrayList<>();
				if (data != null)
					list.add(data);
			}

			// An unknown key, or no stored data at all, yields status 204 instead of an empty
			// workbook.
			if(list.isEmpty()) {
				resp.sendError(HttpServletResponse.SC_NO_CONTENT);
				return;
			}

			BACnetDeviceObjectEmporter deviceObjectsEmport = new BACnetDeviceObjectEmporter(list);

			// initExcelExport
			SpreadsheetEmporter excelExport = new SpreadsheetEmporter(SpreadsheetEmporter.FileType.XLSX);
			BufferedOutputStream out = new BufferedOutputStream(resp.getOutputStream());
			// prepareExport, doExport and finishExport run in this order on the same response
			// stream.
			excelExport.prepareExport(out);
			excelExport.doExport(new AbstractSheetEmporter[] { deviceObjectsEmport });
			excelExport.finishExport();
		}
	}

}
