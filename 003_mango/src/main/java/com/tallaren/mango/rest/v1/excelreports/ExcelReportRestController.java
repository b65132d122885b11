/*
 * Serves REST endpoints under /v1/excel-reports that queue report runs from stored templates, list
 * and fetch report records, return finished report files as downloads or rendered HTML, change or
 * delete single reports, and purge reports dated before a cutoff. Request handling runs through a
 * RestProcessResult: checkUser records any failure in it, the code continues only while
 * result.isOk(), and messages added to it shape the response. Reading is decided by
 * hasReportReadPermission and changes by isReportOwner. Running needs edit permission on the
 * template, and purging needs an admin. Non-admin queries are filtered per item through
 * ExcelReportStreamCallback, which reuses the read helper.
 */
package com.tallaren.mango.rest.v1.excelreports;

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
import com.tallaren.mango.rest.v1.excelreports.model.ExcelReportModel;
import com.tallaren.mango.rest.v1.excelreports.model.ExcelReportTemplateModel;
import com.tallaren.mango.rest.v1.excelreports.model.TimeSeriesModel;
import com.tallaren.mango.util.RQLUtils;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.DateUtils;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.rest.v1.MangoVoRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.exception.RestValidationFailedException;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestMessage;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestProcessResult;
import com.serotonin.m2m2.web.mvc.rest.v1.model.FilteredPageQueryStream;
import com.serotonin.m2m2.web.mvc.rest.v1.model.QueryDataPageStream;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import net.jazdw.rql.parser.ASTNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "Excel Reports", description = "Operations on Excel Reports")
@RestController("ExcelReportRestControllerV1")
@RequestMapping("/v1/excel-reports")
public class ExcelReportRestController extends MangoVoRestController<ExcelReportVO, ExcelReportModel, ExcelReportDao> {

    private static Log LOG = LogFactory.getLog(ExcelReportRestController.class);

    public ExcelReportRestController() {
        super(ExcelReportDao.getInstance());
        // Registers an appender for the state property, built from the export codes in
        // ExcelReportVO.REPORT_STATES, so RQL terms on state are handled by it.
        this.appenders.put("state", new ExportCodeColumnQueryAppender(ExcelReportVO.REPORT_STATES));
    }

    @ApiOperation(value = "Schedule a report to run immediately", notes = "", response = ExcelReportModel.class)
    @ApiResponses({@ApiResponse(code = 200, message = "Ok"), @ApiResponse(code = 403, message = "User does not have access")})
    @RequestMapping(method = RequestMethod.POST, value = "/run/{xid}")
    public ResponseEntity<ExcelReportModel> runReportFromXid(
            @PathVariable String xid,
            HttpServletRequest request) {

        RestProcessResult<ExcelReportModel> result = new RestProcessResult<ExcelReportModel>(HttpStatus.OK);

        User user = this.checkUser(request, result);
        if (result.isOk()) {
            //Get the template
            ExcelReportTemplateVO template = ExcelReportTemplateDao.getInstance().getByXid(xid);
            if (template == null) {
                result.addRestMessage(this.getDoesNotExistMessage());
                return result.createResponseEntity();
            }else if(!ExcelReportTemplateRestController.hasTemplateEditPermission(user, template)) {
                // Running needs edit permission on the template, so a user who can only read
                // reports made from it gets the unauthorized message.
                result.addRestMessage(this.getUnauthorizedMessage());
                return result.createResponseEntity();
            }else {
                //Create/Run the report

                final String initiatorId  = request.getHeader("initiatorId");
                // The optional initiatorId header is passed along unchanged; request.getHeader
                // yields null when it is absent.
                final ExcelReportVO vo = ExcelReportWorkItem.queueReport(template, user, initiatorId);

                if (result.isOk()) {
                    ExcelReportModel model = new ExcelReportModel(vo);
                    // A validation failure adds an error message, but the model is still returned
                    // as the body.
                    if (!model.validate()) {
                        result.addRestMessage(getValidationFailedError());
                    }
                    return result.createResponseEntity(model);
                } else {
                    return result.createResponseEntity();
                }
            }
        }else {
            return result.createResponseEntity();
        }

    }

    @ApiOperation(value = "Schedule a report to run immediately", notes = "", response = ExcelReportModel.class)
    @ApiResponses({@ApiResponse(code = 200, message = "Ok"), @ApiResponse(code = 403, message = "User does not have access")})
    @RequestMapping(method = RequestMethod.POST, value = "/run")
    public ResponseEntity<ExcelReportModel> runReportFromTemplate(
            @RequestBody(required = true) ExcelReportTemplateModel model,
            HttpServletRequest request) {

        RestProcessResult<ExcelReportModel> result = new RestProcessResult<ExcelReportModel>(HttpStatus.OK);
        User user = this.checkUser(request, result);
        if (result.isOk()) {
            //Get the template
            ExcelReportTemplateVO template = ExcelReportTemplateDao.getInstance().getByXid(model.getXid());
            if (template == null) {
                result.addRestMessage(this.getDoesNotExistMessage());
                return result.createResponseEntity();
            }else if(!ExcelReportTemplateRestController.hasTemplateEditPermission(user, template)) {
                result.addRestMessage(this.getUnauthorizedMessage());
                return result.createResponseEntity();
            }else {

                //Replace the details of the template with those from the model
                template.setEmail(model.isEmail());
                // Series are matched by name. Each body series updates the first template series
                // with an equal name and then stops. Body series with no match are skipped, and
                // template series not named in the body keep their stored settings. For example,
                // body series "A" and "C" against template series "A" and "B" change only "A".
                for(TimeSeriesModel series : model.getTimeSeries()) {
                    for(ExcelReportTimeSeries erts : template.getTimeSeries()) {
                        if(series.getName().equals(erts.getName())) {
                            erts.setDateRangeType(series.getData().getDateRangeType());
                            erts.setRelativeDateType(series.getData().getRelativeDateType());
                            erts.setPeriodCount(series.getData().getPeriodCount());
                            erts.setPeriodType(series.getData().getPeriodType());
                            erts.setRollup(series.getData().getRollup());
                            erts.setRollupPeriods(series.getData().getRollupPeriods());
                            erts.setRollupPeriodType(series.getData().getRollupPeriodType());
                            // The start and finish timestamps come from the series model itself,
                            // whereas the other settings come from its data object.
                            erts.setStartTimestamp(series.getStartTimestamp());
                            erts.setFinishTimestamp(series.getFinishTimestamp());
                            break;
                        }
                    }
                }
                //Create/Run the report
                final String initiatorId = request.getHeader("initiatorId");
                final ExcelReportVO vo = ExcelReportWorkItem.queueReport(template, user, initiatorId);

                if (result.isOk()) {
                    ExcelReportModel newModel = new ExcelReportModel(vo);
                    if (!newModel.validate()) {
                        result.addRestMessage(getValidationFailedError());
                    }
                    return result.createResponseEntity(newModel);
                } else {
                    return result.createResponseEntity();
                }
            }


        }else {
            return result.createResponseEntity();
        }
    }

    @ApiOperation(
            value = "Query Reports",
            notes = "",
            response = ExcelReportModel.class,
            responseContainer = "Array"
            )
    @ApiResponses({
        @ApiResponse(code = 200, message = "Ok", response = ExcelReportModel.class),
        @ApiResponse(code = 403, message = "User does not have access", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<QueryDataPageStream<ExcelReportVO>> queryRQL(
            HttpServletRequest request) {

        RestProcessResult<QueryDataPageStream<ExcelReportVO>> result = new RestProcessResult<QueryDataPageStream<ExcelReportVO>>(HttpStatus.OK);
        User user = this.checkUser(request, result);
        if (result.isOk()) {
            ASTNode query = RQLUtils.parseRQLtoAST(request.getQueryString());

            if(!user.isAdmin()) {
                //per item filter stream results
                ExcelReportStreamCallback callback = new ExcelReportStreamCallback(this, user);
                FilteredPageQueryStream<ExcelReportVO, ExcelReportModel, ExcelReportDao> stream = new FilteredPageQueryStream<>(ExcelReportDao.getInstance(), this, query, callback);
                stream.setupQuery();
                return result.createResponseEntity(stream);
            }
            return result.createResponseEntity(this.getPageStream(query));
        }else {
            return result.createResponseEntity();
        }
    }


    @ApiOperation(
            value = "Get Finished Report File",
            notes = ""
            )
    @ApiResponses({
        @ApiResponse(code = 200, message = "Ok", response = ResponseEntity.class),
        @ApiResponse(code = 403, message = "User does not have access", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.GET, produces = {"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel"}, value = "/download/{xid}")
    public ResponseEntity<byte[]> getReportFile(
            @PathVariable String xid,
            HttpServletRequest request) {

        RestProcessResult<byte[]> result = new RestProcessResult<byte[]>(HttpStatus.OK);
        User user = this.checkUser(request, result);
        if (result.isOk()) {
            try {
                ExcelReportVO report = this.dao.getByXid(xid);
                if (report == null) {
                    result.addRestMessage(getDoesNotExistMessage());
                    return result.createResponseEntity();
                }else if(report.getState() != ExcelReportVO.REPORT_STATE_FINISHED){
                    // Any state other than finished gives EXPECTATION_FAILED (417) with the
                    // not-finished message, rather than a not-found message.
                    result.addRestMessage(new RestMessage(HttpStatus.EXPECTATION_FAILED, new TranslatableMessage("excelreports.reportNotFinished")));
                    return result.createResponseEntity();
                }

                if(hasReportReadPermission(user, report)) {
                    File reportFile = ExcelReportsCommon.instance.getReport(report);
                    // A record can be finished while its file is gone from disk, so the file's
                    // existence is checked separately and reported as not found.
                    if(!reportFile.exists()) {
                        result.addRestMessage(this.getDoesNotExistMessage());
                        return result.createResponseEntity();
                    }
                    Path p = reportFile.toPath();
                    result.addHeader("Content-Disposition", "attachment; filename=" + report.getFilename());
                    return result.createResponseEntity(Files.readAllBytes(p));
                }else {
                    result.addRestMessage(this.getUnauthorizedMessage());
                    return result.createResponseEntity();
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
                return result.createResponseEntity();
            }
        }else {
            return result.createResponseEntity();
        }
    }

    @ApiOperation(
            value = "View a Finished Report File as HTML",
            notes = ""
            )
    @ApiResponses({
        @ApiResponse(code = 200, message = "Ok", response = ResponseEntity.class),
        @ApiResponse(code = 403, message = "User does not have access", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.GET, produces = "text/html", value = "/view/{xid}")
    public ResponseEntity<String> viewReportFile(
            @PathVariable String xid,
            HttpServletRequest request) throws IOException {

        RestProcessResult<String> result = new RestProcessResult<String>(HttpStatus.OK);
        User user = this.checkUser(request, result);
        if (result.isOk()) {
            try {
                ExcelReportVO report = this.dao.getByXid(xid);
                if (report == null) {
                    result.addRestMessage(getDoesNotExistMessage());
                    return result.createResponseEntity();
                }else if(report.getState() == ExcelReportVO.REPORT_STATE_FINISHED){
                    if(hasReportReadPermission(user, report)) {
                        File reportFile = ExcelReportsCommon.instance.getReport(report);
                        if(!reportFile.exists()) {
                            result.addRestMessage(this.getDoesNotExistMessage());
                            return result.createResponseEntity();
                        }
                        // The try-with-resources closes the file stream after ToHtml has written
                        // the page into the builder, whose text becomes the body.
                        try (FileInputStream is = new FileInputStream(reportFile)) {
                            StringBuilder builder = new StringBuilder();
                            ToHtml html = ToHtml.create(is, builder, report);
                            html.setCompleteHTML(true);
                            html.printPage();
                            return result.createResponseEntity(builder.toString());
                        }
                    }else {
                        throw new PermissionException(new TranslatableMessage("permission.exception.excelreports.readReport", user.getUsername()), user);
                    }
                }else {
                    throw new IOException(Common.translate("excelreports.reportNotFinished"));
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                // Rethrowing e compiles against throws IOException because of precise rethrow. The
                // try block can only throw IOException or unchecked exceptions such as
                // PermissionException, so the catch only logs before passing them on.
                throw e;
            }
        }else {
            return result.createResponseEntity();
        }
    }

    @ApiOperation(
            value = "Get a Report",
            response = ExcelReportModel.class
            )
    @RequestMapping(method = RequestMethod.GET, value = "/{id}")
    public ResponseEntity<ExcelReportModel> getReport(
            @PathVariable String id,
            HttpServletRequest request) throws RestValidationFailedException{


        RestProcessResult<ExcelReportModel> result = new RestProcessResult<ExcelReportModel>(HttpStatus.OK);
        try {
            // Parsing comes before the user check. A non-numeric id such as "abc" throws
            // NumberFormatException, which the catch turns into an internal server error message,
            // while "12" yields report 12.
            Integer reportId = Integer.parseInt(id);

            User user = this.checkUser(request, result);
            if (result.isOk()) {
                ExcelReportVO report = this.dao.get(reportId);
                if (report == null) {
                    result.addRestMessage(getDoesNotExistMessage());
                    return result.createResponseEntity();
                }else if(hasReportReadPermission(user, report)){
                    return result.createResponseEntity(new ExcelReportModel(report));
                }else {
                    result.addRestMessage(this.getUnauthorizedMessage());
                }
            }

        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
        }

        return result.createResponseEntity();

    }

    @ApiOperation(
            value = "Update a Report",
            response = ExcelReportModel.class
            )
    @RequestMapping(method = RequestMethod.PUT, value = "/{id}")
    public ResponseEntity<ExcelReportModel> updateReport(
            @PathVariable String id,
            @RequestBody(required = true)
            ExcelReportModel model,
            HttpServletRequest request) throws RestValidationFailedException{

        RestProcessResult<ExcelReportModel> result = new RestProcessResult<ExcelReportModel>(HttpStatus.OK);
        try {
            Integer reportId = Integer.parseInt(id);

            User user = this.checkUser(request, result);
            if (result.isOk()) {
                ExcelReportVO report = this.dao.get(reportId);
                if (report == null) {
                    result.addRestMessage(getDoesNotExistMessage());
                    return result.createResponseEntity();
                }else if(isReportOwner(user, report)){

                    // The fields are set on the loaded VO before validation, so they change in
                    // memory even when validation then fails and nothing is saved.
                    report.setReadPermission(model.getReadPermission());
                    report.setPreventPurge(model.isPreventPurge());
                    ExcelReportModel newModel = new ExcelReportModel(report);
                    if(newModel.validate()) {
                        //Save the report
                        final String initiatorId  = request.getHeader("initiatorId");
                        this.dao.save(report, initiatorId);
                    }else {
                        result.addRestMessage(getValidationFailedError());
                    }

                    // Both the saved case and the invalid case return the new model; the invalid
                    // case also carries the validation message.
                    return result.createResponseEntity(newModel);

                }else {
                    result.addRestMessage(this.getUnauthorizedMessage());
                }
            }

        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
        }
        return result.createResponseEntity();
    }

    @ApiOperation(
            value = "Delete a Report",
            response = Void.class
            )
    @RequestMapping(method = RequestMethod.DELETE, value = "/{id}")
    public ResponseEntity<Void> delete(
            @PathVariable String id,
            HttpServletRequest request
            ) throws RestValidationFailedException{


        RestProcessResult<Void> result = new RestProcessResult<Void>(HttpStatus.OK);
        try {
            Integer reportId = Integer.parseInt(id);

            User user = this.checkUser(request, result);
            if (result.isOk()) {
                ExcelReportVO report = this.dao.get(reportId);
                if (report == null) {
                    result.addRestMessage(getDoesNotExistMessage());
                    return result.createResponseEntity();
                }else if(isReportOwner(user, report)){
                    final String initiatorId  = request.getHeader("initiatorId");
                    this.dao.delete(report, initiatorId);

                    return result.createResponseEntity();
                }else {
                    result.addRestMessage(this.getUnauthorizedMessage());
                }
            }

        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
        }

        return result.createResponseEntity();

    }

    @ApiOperation(
            value = "Purge Reports",
            response = Void.class
            )
    @RequestMapping(method = RequestMethod.DELETE, value = "/purge/use-settings")
    public ResponseEntity<Integer> purgeUsingSettings(
            HttpServletRequest request
            ) throws RestValidationFailedException{
        // Cutoff is the current time truncated to the start of the day, minus the configured count of
        // the configured purge period type. For example, with REPORT_PURGE_PERIODS set to 3, the
        // cutoff is three of those periods before the truncated time.
        DateTime cutoff = DateUtils.truncateDateTime(new DateTime(System.currentTimeMillis()), Common.TimePeriods.DAYS);
        cutoff = DateUtils.minus(cutoff, SystemSettingsDao.instance.getIntValue(ExcelReportPurgeDefinition.REPORT_PURGE_PERIOD_TYPE),
                SystemSettingsDao.instance.getIntValue(ExcelReportPurgeDefinition.REPORT_PURGE_PERIODS));
        // Authorization happens inside purge, so the settings are read even for a non-admin
        // caller, whose request is then rejected there.
        return purge(request, cutoff.getMillis());
    }

    @ApiOperation(
            value = "Purge All Reports",
            response = Void.class
            )
    @RequestMapping(method = RequestMethod.DELETE, value = "/purge/all")
    public ResponseEntity<Integer> purgeAllReports(
            HttpServletRequest request
            ) throws RestValidationFailedException{
        return purge(request, System.currentTimeMillis());
    }

    /**
     * Admin-only. Deletes reports dated before the given time, and returns how many were purged.
     */
    private ResponseEntity<Integer> purge(HttpServletRequest request, long before) {
        RestProcessResult<Integer> result = new RestProcessResult<Integer>(HttpStatus.OK);
        try {
            // checkUser sits inside the try here, unlike in the run endpoints, so an exception
            // from it or from the DAO becomes an internal server error message.
            User user = this.checkUser(request, result);
            if (result.isOk()) {
                if(user.isAdmin()) {
                    // The count the DAO returns becomes the response body. A non-admin gets the
                    // unauthorized message and no count.
                    final int count = this.dao.purgeReportsBefore(before);
                    return result.createResponseEntity(count);
                }else {
                    result.addRestMessage(this.getUnauthorizedMessage());
                }
            }
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
        }

        return result.createResponseEntity();
    }

    @Override
    public ExcelReportModel createModel(ExcelReportVO vo) {
        return new ExcelReportModel(vo);
    }


    /**
     * Does this user have permission to read the report?
     *
     * @param user as input from request
     */
    public static boolean hasReportReadPermission(User user, ExcelReportVO report) throws RuntimeException {
        if (user == null) {
            return false;
        }

        if (report == null) {
            return false;
        }

        if (Permissions.hasAdminPermission(user)) {
            return true;
        }

        //Allow if creator of the report
        if (report.getUserId() == user.getId()){
            return true;
        }

        //Allow if has read permission on report
        if(Permissions.hasPermission(user, report.getReadPermission())) {
            return true;
        }

        //Allow if can edit the report template
        ExcelReportTemplateVO template = ExcelReportTemplateDao.getInstance().get(report.getReportTemplateId());
        if(template != null) {
            if(Permissions.hasPermission(user, template.getEditPermission())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Narrower than hasReportReadPermission: only admins and the report's creator count, with the
     * same handling of null. Update and delete rely on it.
     */
    public static boolean isReportOwner(User user, ExcelReportVO report) throws RuntimeException {

        if (user == null) {
            return false;
        }

        if (report == null) {
            return false;
        }

        if (Permissions.hasAdminPermission(user)) {
            return true;
        }

        //Allow if creator of the report
        if (report.getUserId() == user.getId()){
            return true;
        }

        return false;
    }
}
