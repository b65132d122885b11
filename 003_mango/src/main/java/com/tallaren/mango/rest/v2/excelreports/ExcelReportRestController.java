/*
 * Serves the /v2/excel-reports REST endpoints: queuing report runs from saved templates, querying
 * reports, returning finished report files as a download or as HTML, changing a report's read
 * permission and purge flag, deleting reports, and purging them. Most handlers look the record up
 * by xid or id and throw NotFoundRestException when it is absent. They then apply a permission
 * check before acting: edit permission on the template to run it, read permission to view a
 * report, ownership to change or delete it, and admin to purge. Runs go through
 * ExcelReportWorkItem.queueReport, and the handler returns a model of the queued report. Non-admin
 * queries are streamed through ExcelReportStreamCallback, which filters the results row by row.
 */
package com.tallaren.mango.rest.v2.excelreports;

import com.tallaren.mango.db.query.appender.ExportCodeColumnQueryAppender;
import com.tallaren.mango.excelreports.ExcelReportPurgeDefinition;
import com.tallaren.mango.excelreports.ExcelReportsCommon;
import com.tallaren.mango.excelreports.dao.ExcelReportDao;
import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.tallaren.mango.excelreports.html.ToHtml;
import com.tallaren.mango.excelreports.rt.ExcelReportWorkItem;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries;
import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.tallaren.mango.rest.v2.excelreports.model.ExcelReportModel;
import com.tallaren.mango.rest.v2.excelreports.model.ExcelReportTemplateModel;
import com.tallaren.mango.rest.v2.excelreports.model.TimeSeriesModel;
import com.tallaren.mango.rest.v2.exception.GenericRestException;
import com.tallaren.mango.rest.v2.exception.NotFoundRestException;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;
import com.tallaren.mango.util.RQLUtils;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.DateUtils;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.rest.v1.MangoVoRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.model.FilteredPageQueryStream;
import com.serotonin.m2m2.web.mvc.rest.v1.model.QueryDataPageStream;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import net.jazdw.rql.parser.ASTNode;

import org.joda.time.DateTime;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller for ExcelReportVO interaction.
 *
 */
@Api(value="Excel Reports", description="Operations on Excel Reports")
@RestController("ExcelReportRestControllerV2")
@RequestMapping("/v2/excel-reports")
public class ExcelReportRestController extends MangoVoRestController<ExcelReportVO, ExcelReportModel, ExcelReportDao>{

	/**
	 * Binds the inherited controller to the report DAO singleton and registers, under the "state"
	 * key, an appender built from the report state codes.
	 */
	public ExcelReportRestController() {
		super(ExcelReportDao.getInstance());
		this.appenders.put("state", new ExportCodeColumnQueryAppender(ExcelReportVO.REPORT_STATES));
	}

	/**
	 * Runs the stored template unchanged, with no overrides from the request; the optional
	 * initiatorId header is passed through to the queued report.
	 */
	@ApiOperation(value = "Run a report immediately from a saved template")
	@RequestMapping(method = {RequestMethod.POST}, value="/run/{xid}")
	public ExcelReportModel runReportFromXid(
			@PathVariable(value="xid") String templateXid,
			@AuthenticationPrincipal User user,
			@RequestHeader(value="initiatorId", required=false) String initiatorId) {

		ExcelReportTemplateVO template = ExcelReportTemplateDao.getInstance().getByXid(templateXid);

		if(template == null)
			throw new NotFoundRestException();

		// Edit permission on the template is required, not just read permission, before anything
		// is queued.
		template.ensureEditPermission(user);

		ExcelReportVO vo = ExcelReportWorkItem.queueReport(template, user, initiatorId);

		return new ExcelReportModel(vo);
	}

	/**
	 * Only the xid, the email flag and the time series of the body are used; they override the
	 * stored template in memory before it is validated and queued.
	 */
	@ApiOperation(
			value = "Run a report immediately from an saved template, using the time ranges specified in the body"
	)
	@RequestMapping(method = {RequestMethod.POST}, value="/run")
	public ExcelReportModel runReportFromTemplate(
			@RequestBody ExcelReportTemplateModel templateModel,
			@AuthenticationPrincipal User user,
			@RequestHeader(value="initiatorId", required=false) String initiatorId) {

		ExcelReportTemplateVO template = ExcelReportTemplateDao.getInstance().getByXid(templateModel.getXid());

		if(template == null)
			throw new NotFoundRestException();

		template.ensureEditPermission(user);

		//Update the email flag
		template.setEmail(templateModel.isEmail());

		// Body series are matched to stored series by name. A body series with no match is
		// ignored, and a stored series not named in the body keeps its saved settings.
		for(TimeSeriesModel model : templateModel.getTimeSeries()) {
			for(ExcelReportTimeSeries erts : template.getTimeSeries()) {
				if(model.getName().equals(erts.getName())) {
					erts.setDateRangeType(model.getData().getDateRangeType());
					erts.setRollup(model.getData().getRollup());
					erts.setRollupPeriods(model.getData().getRollupPeriods());
					erts.setRollupPeriodType(model.getData().getRollupPeriodType());

					// The relative fields are copied only for relative ranges. Specific ranges
					// need both timestamps, and any other range type gets just the four rollup and
					// range fields above.
					if(model.getData().getDateRangeType() == ExcelReportTimeSeries.DATE_RANGE_TYPE_RELATIVE) {
						erts.setRelativeDateType(model.getData().getRelativeDateType());
						erts.setPeriodCount(model.getData().getPeriodCount());
						erts.setPeriodType(model.getData().getPeriodType());
					}else if(model.getData().getDateRangeType() == ExcelReportTimeSeries.DATE_RANGE_TYPE_SPECIFIC) {
						// A specific range with either timestamp missing fails the whole request
						// with 400, even if earlier series were already overwritten on the
						// in-memory template.
						if(model.getStartTimestamp() == null || model.getFinishTimestamp() == null) {
							throw new GenericRestException(HttpStatus.BAD_REQUEST,
									new TranslatableMessage("excelreports.validate.invalidTimePeriod"));
						}
						// Timestamps are stored as the long returned by getTime.
						erts.setStartTimestamp(model.getStartTimestamp().getTime());
						erts.setFinishTimestamp(model.getFinishTimestamp().getTime());
					}
					// Stops at the first stored series with that name, so a duplicate name in the
					// template is never updated.
					break;
				}
			}
		}

		ProcessResult result = new ProcessResult();
		// Validation runs after the overrides, so bad merged values are rejected with their
		// messages before any report is queued.
		template.validate(result);

		if(result.getHasMessages()) {
			throw new ValidationFailedRestException(result);
		}

		ExcelReportVO vo = ExcelReportWorkItem.queueReport(template, user, initiatorId);
		return new ExcelReportModel(vo);
	}

	@ApiOperation(
			value = "Query reports",
			response=ExcelReportModel.class,
			responseContainer="Array"
			)
	@RequestMapping(method = {RequestMethod.GET})
	public QueryDataPageStream<ExcelReportVO> queryRQL(HttpServletRequest request,
			@AuthenticationPrincipal User user) {

		// The whole raw query string is parsed as RQL.
		ASTNode query = RQLUtils.parseRQLtoAST(request.getQueryString());
		//Limit this query to only what a user can see
		if(!user.hasAdminPermission()) {
			// Non-admins get a stream that drops, row by row, the reports they cannot read, so
			// page contents reflect only visible reports.
			ExcelReportStreamCallback callback = new ExcelReportStreamCallback(this, user);
			FilteredPageQueryStream<ExcelReportVO, ExcelReportModel, ExcelReportDao> stream =
					new FilteredPageQueryStream<>(ExcelReportDao.getInstance(), this,query, callback);
			// Prepares the stream's query before it is returned for writing.
			stream.setupQuery();
			return stream;
		}else {
			// Admins get the unfiltered page stream from the base controller.
			return getPageStream(query);
		}
	}

	@ApiOperation(value = "Get finished report file")
	@RequestMapping(method = {RequestMethod.GET}, value="/download/{xid}",
	        produces = {"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
	                "application/vnd.ms-excel"})
	public ResponseEntity<Resource> getReportFile(@PathVariable(value="xid") String xid,
			@AuthenticationPrincipal User user) throws IOException{

		// Download requires read permission and a finished report. A finished report whose file is
		// gone is treated as a server error (500) rather than a bad request.
		ExcelReportVO report = dao.getByXid(xid);

		if(report == null)
			throw new NotFoundRestException();

		report.ensureReadPermission(user);

		if(report.getState() != ExcelReportVO.REPORT_STATE_FINISHED)
			throw new GenericRestException(HttpStatus.BAD_REQUEST, new TranslatableMessage("excelreports.reportNotFinished"));

		File reportFile = ExcelReportsCommon.instance.getReport(report);
		if(!reportFile.isFile()) {
			throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR,
					new TranslatableMessage("excelreports.reportFileMissing"));
		}

		HttpHeaders headers = new HttpHeaders();
        // Sends the file as an attachment named with the report's stored filename.
        headers.add("Content-Disposition", "attachment; filename=" + report.getFilename());
        return new ResponseEntity<>(new FileSystemResource(reportFile), headers, HttpStatus.OK);

	}

	@ApiOperation(value = "View a finished report file as HTML")
	@RequestMapping(method = {RequestMethod.GET}, value="/view/{xid}",
	        produces = "text/html")
	public String viewReportFile(@PathVariable(value="xid") String xid,
			@AuthenticationPrincipal User user) throws IOException{

		// Applies the same checks as the download, then renders the whole spreadsheet into an
		// in-memory HTML string.
		ExcelReportVO report = dao.getByXid(xid);

		if(report == null)
			throw new NotFoundRestException();

		report.ensureReadPermission(user);

		if(report.getState() != ExcelReportVO.REPORT_STATE_FINISHED)
			throw new GenericRestException(HttpStatus.BAD_REQUEST, new TranslatableMessage("excelreports.reportNotFinished"));

		File reportFile = ExcelReportsCommon.instance.getReport(report);
		if(!reportFile.isFile()) {
			throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR,
					new TranslatableMessage("excelreports.reportFileMissing"));
		}

		// try-with-resources closes the file stream even if the HTML conversion throws.
		try (FileInputStream is = new FileInputStream(reportFile)) {
			StringBuilder builder = new StringBuilder();
			ToHtml html = ToHtml.create(is, builder, report);
			// Set before printPage, which writes the output into builder.
			html.setCompleteHTML(true);
			html.printPage();
			return builder.toString();
		}

	}

	@ApiOperation(value = "Get a Report")
	@RequestMapping(method = {RequestMethod.GET}, value="/{xid}")
	public ExcelReportModel getReport(@PathVariable(value="xid") String xid,
			@AuthenticationPrincipal User user) {

		ExcelReportVO report = dao.getByXid(xid);

		if(report == null)
			throw new NotFoundRestException();

		// Viewing report metadata needs only read permission, the same as the download.
		report.ensureReadPermission(user);
		return new ExcelReportModel(report);
	}

	@ApiOperation(value = "Get a Report by id")
	@RequestMapping(method = {RequestMethod.GET}, value="/by-id/{id}")
	public ExcelReportModel getReportById(@PathVariable(value="id") Integer id,
			@AuthenticationPrincipal User user) {

		ExcelReportVO report = dao.get(id);

		if(report == null)
			throw new NotFoundRestException();

		report.ensureReadPermission(user);
		return new ExcelReportModel(report);
	}

	@ApiOperation(
			value = "Update a report")
	@RequestMapping(method = {RequestMethod.PUT}, value="/{xid}")
	public ExcelReportModel updateReport(@PathVariable(value = "xid") String xid,
			@RequestBody ExcelReportModel model,
			@AuthenticationPrincipal User user,
			@RequestHeader(value="initiatorId", required=false) String initiatorId) {

		// Only the read permission and the preventPurge flag are taken from the body; every other
		// model field is ignored.
		ExcelReportVO report = dao.getByXid(xid);
		if(report == null)
			throw new NotFoundRestException();

		// Ownership is required to change a report, a stricter check than the read permission used
		// for viewing.
		report.ensureOwner(user);

		report.setReadPermission(model.getReadPermission());
		report.setPreventPurge(model.isPreventPurge());

		// Validated before saving so an invalid read permission is never persisted.
		report.ensureValid();
		dao.save(report, initiatorId);

		return new ExcelReportModel(report);
	}

	@ApiOperation(
			value = "Update a report by id")
	@RequestMapping(method = {RequestMethod.PUT}, value="/by-id/{id}")
	public ExcelReportModel updateReportById(@PathVariable(value = "id") Integer id,
			@RequestBody ExcelReportModel model,
			@AuthenticationPrincipal User user,
			@RequestHeader(value="initiatorId", required=false) String initiatorId) {

		// Same as updateReport but located by numeric id.
		ExcelReportVO report = dao.get(id);
		if(report == null)
			throw new NotFoundRestException();

		report.ensureOwner(user);

		report.setReadPermission(model.getReadPermission());
		report.setPreventPurge(model.isPreventPurge());

		report.ensureValid();

		dao.save(report, initiatorId);

		return new ExcelReportModel(report);
	}

	@ApiOperation(value = "Delete a report")
	@RequestMapping(method = {RequestMethod.DELETE}, value="/{xid}")
	public ExcelReportModel delete(@PathVariable(value = "xid") String xid,
			@AuthenticationPrincipal User user,
			@RequestHeader(value="initiatorId", required=false) String initiatorId) {

		ExcelReportVO report = dao.getByXid(xid);
		if(report == null)
			throw new NotFoundRestException();

		report.ensureOwner(user);

		// The returned model is built from the object fetched before deletion, so it still
		// describes the removed report.
		dao.delete(report, initiatorId);

		return new ExcelReportModel(report);
	}

	@ApiOperation(value = "Delete a report by id")
	@RequestMapping(method = {RequestMethod.DELETE}, value="/by-id/{id}")
	public ExcelReportModel deleteById(@PathVariable(value = "id") Integer id,
			@AuthenticationPrincipal User user,
			@RequestHeader(value="initiatorId", required=false) String initiatorId) {

		ExcelReportVO report = dao.get(id);
		if(report == null)
			throw new NotFoundRestException();

		report.ensureOwner(user);

		// Same ownership check and return value as delete, located by id.
		dao.delete(report, initiatorId);

		return new ExcelReportModel(report);
	}

	@ApiOperation(value = "Purge reports using system settings")
	@RequestMapping(method = {RequestMethod.DELETE}, value="/purge/use-settings")
	public int purgeUsingSettings(
			@AuthenticationPrincipal User user
			){

		//Truncate to the start of the day, then go back by the configured purge period
		DateTime cutoff = DateUtils.truncateDateTime(new DateTime(System.currentTimeMillis()), Common.TimePeriods.DAYS);
		// Cutoff example: with a purge period type of days and 30 periods, any call today gives
		// today's midnight minus 30 days, and reports before that are purged.
		cutoff = DateUtils.minus(cutoff,
				SystemSettingsDao.instance.getIntValue(ExcelReportPurgeDefinition.REPORT_PURGE_PERIOD_TYPE),
				SystemSettingsDao.instance.getIntValue(ExcelReportPurgeDefinition.REPORT_PURGE_PERIODS));

		// The cutoff is computed before the admin check, but nothing is deleted unless the check
		// passes.
		Permissions.ensureHasAdminPermission(user);
		// Returns the int from purgeReportsBefore directly as the response body.
		return dao.purgeReportsBefore(cutoff.getMillis());

	}

	@ApiOperation(value = "Purge all reports")
	@RequestMapping(method = {RequestMethod.DELETE}, value="/purge/all")
	public int purgeAllReports(
			@AuthenticationPrincipal User user
			){
		Permissions.ensureHasAdminPermission(user);
		// Uses the current time as the cutoff, so it purges everything created before this call.
		return dao.purgeReportsBefore(System.currentTimeMillis());
	}

	@Override
	public ExcelReportModel createModel(ExcelReportVO vo) {
		// The inherited page stream calls this to turn each report into its response model.
		return new ExcelReportModel(vo);
	}

}
