/*
 * Imports and exports Excel report templates under the excel-report-templates element of the JSON
 * configuration, using the template DAO. Export returns every stored template. Import matches each
 * JSON object to a stored template by XID, or starts a new one. It then reads the JSON into that
 * template and validates it. Only a template that passes validation is saved and has its report
 * job scheduled. Reader and validation problems become messages in the import context for that
 * XID.
 */
package com.tallaren.mango.excelreports;

import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.tallaren.mango.excelreports.rt.ExcelReportJob;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.serotonin.json.JsonException;
import com.serotonin.json.type.JsonObject;
import com.serotonin.json.type.JsonValue;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.module.EmportDefinition;
import com.serotonin.m2m2.web.dwr.emport.ImportContext;

import org.apache.commons.lang3.StringUtils;

public class ExcelReportEmportDefinition extends EmportDefinition {

	public static String elementId = "excel-report-templates";

	@Override
	public String getElementId() {
		return elementId;
	}

	@Override
	public String getDescriptionKey() {
		return "header.excelreporttemplates";
	}

	@Override
	public Object getExportData() {
		return ExcelReportTemplateDao.getInstance().getAll();
	}

	@Override
	public void doImport(JsonValue jsonValue, ImportContext importContext) throws JsonException {
		JsonObject reportJson = jsonValue.toJsonObject();

		String xid = reportJson.getString("xid");
		// A missing or blank XID is replaced by a generated one, so the object is handled as a new
		// template.
		if(StringUtils.isBlank(xid))
			xid = ExcelReportTemplateDao.getInstance().generateUniqueXid();
		
		ExcelReportTemplateVO report = ExcelReportTemplateDao.getInstance().getByXid(xid);

		if(report == null) {
			//New Report
			report = new ExcelReportTemplateVO();
			report.setXid(xid);
		}
		
		try {
			importContext.getReader().readInto(report, reportJson);

			// Validate it.
			ProcessResult reportResponse = new ProcessResult();
			report.validate(reportResponse);
			if (reportResponse.getHasMessages())
				importContext.copyValidationMessages(reportResponse, "emport.excelreport.prefix", xid);
			else {
				// The flag is read before saving so it reflects whether the template was already
				// stored, and it picks the new or the updated success message.
				boolean isnew = report.getId() == Common.NEW_ID;
				ExcelReportTemplateDao.getInstance().save(report);
				// Scheduling comes after the save, so the job is built from the stored template. A
				// template that fails validation is neither saved nor scheduled.
				ExcelReportJob.scheduleReportJob(report);

				importContext.addSuccessMessage(isnew, "emport.excelreport.prefix", xid);
			}
		}
		catch (TranslatableJsonException e) {
			// The translatable case supplies its own message. Any other JsonException from reading
			// falls to the next handler and is worded by the import context.
			importContext.getResult().addGenericMessage("emport.excelreport.prefix", xid, e.getMsg());
		}
		catch (JsonException e) {
			importContext.getResult().addGenericMessage("emport.excelreport.prefix", xid, importContext.getJsonExceptionMessage(e));
		}

	}

}
