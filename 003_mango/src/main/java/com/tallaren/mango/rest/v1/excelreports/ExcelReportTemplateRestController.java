/*
 * Serves REST endpoints under /v1/excel-report-templates for listing, reading, downloading,
 * creating, updating and deleting Excel report templates, and for listing email template file
 * names. Each handler builds a RestProcessResult, calls checkUser, and stops early when the result
 * is no longer ok. It then loads the template through the inherited DAO and checks access with the
 * static helpers hasTemplateEditPermission or isTemplateOwner. Create and update save through the
 * DAO with the initiatorId request header and then schedule or unschedule ExcelReportJob from the
 * saved schedule flag. They answer with a model carrying the named ranges read from the template's
 * workbook file.
 */
package com.tallaren.mango.rest.v1.excelreports;

import com.tallaren.mango.db.query.pojo.RQLToObjectListQuery;
import com.tallaren.mango.excelreports.ExcelReportsCommon;
import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.tallaren.mango.excelreports.rt.ExcelReportJob;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.rest.v1.excelreports.model.EmailTemplateModel;
import com.tallaren.mango.rest.v1.excelreports.model.ExcelReportModel;
import com.tallaren.mango.rest.v1.excelreports.model.ExcelReportTemplateModel;
import com.tallaren.mango.util.RQLUtils;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.LicenseViolatedException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.rest.v1.MangoVoRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.exception.RestValidationFailedException;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestProcessResult;
import com.serotonin.m2m2.web.mvc.rest.v1.model.FilteredPageQueryStream;
import com.serotonin.m2m2.web.mvc.rest.v1.model.PageQueryResultModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.QueryDataPageStream;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.jazdw.rql.parser.ASTNode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Binds the generic VO controller to the template VO, model and DAO types, so the inherited dao
 * field is the template DAO.
 */
@Api(value = "Excel Report Templates", description = "Operations on Excel Report Templates")
@RestController("ExcelReportTemplateRestControllerV1")
@RequestMapping("/v1/excel-report-templates")
public class ExcelReportTemplateRestController extends MangoVoRestController<ExcelReportTemplateVO, ExcelReportTemplateModel, ExcelReportTemplateDao> {
    /**
     * Shared by every handler to log failures before they are turned into internal-server-error
     * messages.
     */
    private static Log LOG = LogFactory.getLog(ExcelReportTemplateRestController.class);

    /**
     * The DAO singleton passed here is what the handlers reach as dao.
     */
    public ExcelReportTemplateRestController() {
        super(ExcelReportTemplateDao.getInstance());
    }

    /**
     * Lists templates with RQL paging, streaming only through a callback that judges each template
     * against the caller's edit rights.
     */
    @ApiOperation(value = "Query Reports", notes = "", response = ExcelReportTemplateModel.class, responseContainer = "Array")
    @ApiResponses({
        @ApiResponse(code = 200, message = "Ok", response = ExcelReportModel.class),
        @ApiResponse(code = 403, message = "User does not have access", response = ResponseEntity.class)})
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<QueryDataPageStream<ExcelReportTemplateVO>> queryRQL(HttpServletRequest request) {
        RestProcessResult<QueryDataPageStream<ExcelReportTemplateVO>> result = new RestProcessResult<>(HttpStatus.OK);
        
        User user = this.checkUser(request, result);
        if (result.isOk()) {
            // The raw query string is parsed as RQL, so sort, filter and limit terms come straight
            // from the URL.
            ASTNode query = RQLUtils.parseRQLtoAST(request.getQueryString());
            // The callback holds the user resolved above, so every streamed template is checked
            // against that one user.
            ExcelReportTemplateVoStreamCallback callback = new ExcelReportTemplateVoStreamCallback(this, user);
            FilteredPageQueryStream<ExcelReportTemplateVO, ExcelReportTemplateModel, ExcelReportTemplateDao> stream
                = new FilteredPageQueryStream<>(ExcelReportTemplateDao.getInstance(), this, query, callback);
            // The query is prepared here, before the stream is handed to the response that will
            // write it out.
            stream.setupQuery();
            return result.createResponseEntity(stream);
        }else {
            return result.createResponseEntity();
        }
    }

    /**
     * Streams the stored workbook for a template found by XID, for callers with edit permission.
     * An unknown XID and a record whose file is absent both get the does-not-exist message. Any
     * exception is logged and answered with an internal-server-error message.
     */
    @ApiOperation(
            value = "Get Report Template File",
            notes = "")
    @ApiResponses({
        @ApiResponse(code = 200, message = "Ok", response = ExcelReportModel.class),
        @ApiResponse(code = 403, message = "User does not have access", response = ResponseEntity.class)})
    @RequestMapping(
            method = RequestMethod.GET,
            produces = {"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel"},
            value = "/download-by-xid/{xid}")
    public ResponseEntity<Resource> getTemplateFileByXid(
            @PathVariable String xid,
            HttpServletRequest request) {
        RestProcessResult<Resource> result = new RestProcessResult<>(HttpStatus.OK);
        User user = this.checkUser(request, result);

        if(result.isOk()) {
            try {
                ExcelReportTemplateVO vo = dao.getByXid(xid);
                if (vo == null) {
                    result.addRestMessage(getDoesNotExistMessage());
                    return result.createResponseEntity();
                }
    
                //Does the logged in user have access to the object?
                if (hasTemplateEditPermission(user, vo)) {
                    File f = ExcelReportsCommon.instance.getExcelTemplateFile(vo);
                    // isFile is false both for an absent path and for a directory, so neither is
                    // served.
                    if(f.isFile()) {
                        return result.createResponseEntity(new FileSystemResource(f));
                    }else {
                        result.addRestMessage(getDoesNotExistMessage());
                        return result.createResponseEntity();
                    }
                } else {
                    result.addRestMessage(getUnauthorizedMessage());
                    return result.createResponseEntity();
                }
            }catch(Exception e) {
                LOG.error(e.getMessage(), e);
                result.addRestMessage(this.getInternalServerErrorMessage(e.getMessage()));
                return result.createResponseEntity();
            }
        } else {
            return result.createResponseEntity();
        }
    }
    
    /**
     * Returns one template by numeric id, enriched with the named ranges found in its workbook
     * when the file exists.
     */
    @ApiOperation(
            value = "Get a Template",
            notes = "",
            response = ExcelReportTemplateModel.class
            )
    @RequestMapping(
            method = RequestMethod.GET,
            value="/{id}")
    public ResponseEntity<ExcelReportTemplateModel> getTemplate(@PathVariable String id, HttpServletRequest request) throws RestValidationFailedException {

        RestProcessResult<ExcelReportTemplateModel> result = new RestProcessResult<>(HttpStatus.OK);
        try {
            
            // Placeholder only; it is replaced by the parse below or the method returns.
            Integer reportId = -1;
            try {
                reportId = Integer.parseInt(id);
            }catch(NumberFormatException e) {
                // A non-numeric id such as "abc" is answered as not found before the user is even
                // checked or the DAO consulted.
                result.addRestMessage(getDoesNotExistMessage());
                return result.createResponseEntity();
            }
            
            User user = this.checkUser(request, result);
            if (result.isOk()) {
                ExcelReportTemplateVO template = dao.get(reportId);
                if (template == null) {
                    result.addRestMessage(getDoesNotExistMessage());
                    return result.createResponseEntity();
                }
                
                //User has edit permission on the report
                if (hasTemplateEditPermission(user, template)) {
                    ExcelReportTemplateModel model = new ExcelReportTemplateModel(template);
                    
                    File file = ExcelReportsCommon.instance.getExcelTemplateFile(template);
                    // When the workbook file is absent the model is returned without named ranges
                    // and with no error message.
                    if(file.isFile()) {
                        try(InputStream in = new BufferedInputStream(new FileInputStream(file))){
                            Set<String> uniqueRanges = ExcelReportsCommon.instance.findUniqueNamedRanges(in);
                            model.setAllNamedRanges(uniqueRanges);
                        }catch(Exception e) {
                            LOG.error(e.getMessage(), e);
                            result.addRestMessage(this.getInternalServerErrorMessage(e.getMessage()));
                        }
                    }
                    
                    return result.createResponseEntity(model);
                }else {
                    result.addRestMessage(getUnauthorizedMessage());
                }
            }
        }catch(Exception e) {
            // Covers DAO and model failures outside the workbook read; logged at warn level rather
            // than error.
            LOG.warn(e.getMessage(), e);
            result.addRestMessage(this.getInternalServerErrorMessage(e.getMessage()));
        }
        return result.createResponseEntity();
    }
    
    /**
     * Replaces a stored template. The order is: check the user, load the stored record, check
     * permission against that stored record rather than the submitted body, validate, save,
     * reschedule, then rebuild the response model from the saved data.
     */
    @ApiOperation(
            value = "Update a Template",
            notes = "",
            response = ExcelReportTemplateModel.class)
    @RequestMapping(
            method = RequestMethod.PUT,
            value="/{id}")
    public ResponseEntity<ExcelReportTemplateModel> updateTemplate(
            @PathVariable String id,
            @RequestBody(required=true) ExcelReportTemplateModel model,
            HttpServletRequest request) throws RestValidationFailedException {

        RestProcessResult<ExcelReportTemplateModel> result = new RestProcessResult<>(HttpStatus.OK);
        
        Integer reportId = Integer.parseInt(id);
        User user = this.checkUser(request, result);

        if (!result.isOk()) {
            return result.createResponseEntity();
        }

        ExcelReportTemplateVO template = dao.get(reportId);
        if (template == null) {
            result.addRestMessage(getDoesNotExistMessage());
            return result.createResponseEntity();
        }

        //User has edit permission on the report
        if (!hasTemplateEditPermission(user, template)) {
            result.addRestMessage(getUnauthorizedMessage());
            return result.createResponseEntity();
        }

        // Validate
        if (!model.validate()) {
            // The submitted model is echoed back so the caller receives it alongside the
            // validation-failed message.
            result.addRestMessage(getValidationFailedError());
            return result.createResponseEntity(model);
        }
        
        //Save the template
        ExcelReportTemplateVO update = model.getData();
        // The id from the path-loaded record overrides any id in the body, so the save updates
        // that row and not another.
        update.setId(template.getId());
        try {
            String initiatorId = request.getHeader("initiatorId");
            this.dao.save(update, initiatorId);
        }catch(Exception e) {
            LOG.error(e.getMessage(), e);
            result.addRestMessage(this.getInternalServerErrorMessage(e.getMessage()));
            return result.createResponseEntity();
        }
        // Scheduling follows the saved flag, so clearing schedule on an update removes the
        // existing job.
        if(update.isSchedule()) {
            ExcelReportJob.scheduleReportJob(update);
        }else {
            ExcelReportJob.unscheduleReportJob(update);
        }

        ExcelReportTemplateModel responseModel = new ExcelReportTemplateModel(update);
        try {
            File file = ExcelReportsCommon.instance.getExcelTemplateFile(update);
            if(file.isFile()) {
                try(InputStream in = new BufferedInputStream(new FileInputStream(file))){
                    Set<String> uniqueRanges = ExcelReportsCommon.instance.findUniqueNamedRanges(in);
                    responseModel.setAllNamedRanges(uniqueRanges);
                }
            }else {
                // The template is already saved and rescheduled at this point; only the response
                // reports does-not-exist.
                result.addRestMessage(getDoesNotExistMessage());
                return result.createResponseEntity();
            }
        }catch(Exception e) {
            // A workbook read failure adds an error message, but the response model is still
            // returned below.
            LOG.error(e.getMessage(), e);
            result.addRestMessage(this.getInternalServerErrorMessage(e.getMessage()));
        }

        return result.createResponseEntity(responseModel);
    }

    /**
     * Creates a template owned by the caller. The result starts as CREATED, so a successful create
     * answers with that status.
     */
    @ApiOperation(
            value = "Create New Template",
            notes = "",
            response = ExcelReportTemplateModel.class)
    @ApiResponses({
        @ApiResponse(code = 201, message = "User Created", response = ExcelReportTemplateModel.class),
        @ApiResponse(code = 401, message = "Unauthorized Access", response = ResponseEntity.class),
        @ApiResponse(code = 409, message = "Template Already Exists")
    })
    @RequestMapping(
            method = RequestMethod.POST)
    public ResponseEntity<ExcelReportTemplateModel> createNewTemplate(
            @ApiParam(value = "Template to save", required = true)
            @RequestBody(required = true)
            ExcelReportTemplateModel model,
            UriComponentsBuilder builder,
            HttpServletRequest request) throws RestValidationFailedException {

        RestProcessResult<ExcelReportTemplateModel> result = new RestProcessResult<>(HttpStatus.CREATED);

        User user = this.checkUser(request, result);
        if (!result.isOk()) {
            return result.createResponseEntity();
        }

        //Check the module is still licensed
        try {
            // The licence check runs before anything is built, so a LicenseViolatedException
            // returns NOT_ACCEPTABLE with its message and nothing is saved.
            ExcelReportsCommon.instance.checkLicense(1);
        } catch (LicenseViolatedException e) {
            result.addRestMessage(HttpStatus.NOT_ACCEPTABLE, e.getErrorMessage());
            return result.createResponseEntity();
        }

        ExcelReportTemplateVO template = model.getData();
        // Forcing NEW_ID makes the save treat the record as new, whatever id the body carried.
        template.setId(Common.NEW_ID);

        // Set XID if blank
        if (StringUtils.isBlank(template.getXid())) {
            // isBlank covers null, empty and whitespace-only XIDs; each gets a DAO-generated
            // unique XID.
            template.setXid(dao.generateUniqueXid());
        }

        //Set the user for the report
        template.setUserId(user.getId());
        
        // Validate the template
        if(!model.validate()){
            // Validation runs after the id, XID and owner are filled in, so those fields are
            // checked with their final values.
            result.addRestMessage(this.getValidationFailedError());
            return result.createResponseEntity(model);
        }
        
        //Save the template
        try {
            String initiatorId = request.getHeader("initiatorId");
            this.dao.save(template, initiatorId);
        }catch(Exception e) {
            LOG.error(e.getMessage(), e);
            result.addRestMessage(this.getInternalServerErrorMessage(e.getMessage()));
            return result.createResponseEntity();
        }
        // A new template has no existing job, so it is only scheduled when the flag is set and
        // never unscheduled.
        if(template.isSchedule()) {
            ExcelReportJob.scheduleReportJob(template);
        }

        // Return the result
        ExcelReportTemplateModel responseModel = new ExcelReportTemplateModel(template);
        try {
            File file = ExcelReportsCommon.instance.getExcelTemplateFile(template);
            // The file is opened without an isFile check; a missing workbook throws here, is
            // caught below, and the model is returned with an error message.
            try(InputStream in = new BufferedInputStream(new FileInputStream(file))){
                Set<String> uniqueRanges = ExcelReportsCommon.instance.findUniqueNamedRanges(in);
                responseModel.setAllNamedRanges(uniqueRanges);
            }
        }catch(Exception e) {
            LOG.error(e.getMessage(), e);
            result.addRestMessage(this.getInternalServerErrorMessage(e.getMessage()));
        }

        return result.createResponseEntity(responseModel);
    }

    /**
     * Deletes a template, but only for its owner or an admin, so edit permission alone is not
     * enough.
     */
    @ApiOperation(
            value = "Delete a Template",
            notes = "",
            response = ExcelReportTemplateModel.class
            )
    @RequestMapping(
            method = RequestMethod.DELETE,
            value="/{id}")
    public ResponseEntity<Void> deleteTemplate(
            @PathVariable String id,
            HttpServletRequest request) throws RestValidationFailedException {

        RestProcessResult<Void> result = new RestProcessResult<>(HttpStatus.OK);
        try {
            // Parsed inside the try, so a non-numeric id falls to the outer catch and is answered
            // as an internal-server-error message.
            Integer reportId = Integer.parseInt(id);
            
            User user = this.checkUser(request, result);
            if (result.isOk()) {
                ExcelReportTemplateVO template = dao.get(reportId);
                if (template == null) {
                    result.addRestMessage(getDoesNotExistMessage());
                    return result.createResponseEntity();
                }
                
                //User owns the template or is an admin
                if (isTemplateOwner(user, template)) {
                    String initiatorId = request.getHeader("initiatorId");
                    // The record is deleted first and the job unscheduled after, using the VO that
                    // was loaded before the delete.
                    this.dao.delete(template.getId(), initiatorId);
                    ExcelReportJob.unscheduleReportJob(template);
                    // Success is reported as NO_CONTENT with the common.deleted message.
                    result.addRestMessage(HttpStatus.NO_CONTENT, new TranslatableMessage("common.deleted"));
                    return result.createResponseEntity();
                }else {
                    result.addRestMessage(getUnauthorizedMessage());
                    return result.createResponseEntity();
                }
            }
        }catch(Exception e) {
            LOG.warn(e.getMessage(), e);
            result.addRestMessage(this.getInternalServerErrorMessage(e.getMessage()));
        }
        return result.createResponseEntity();
    }
    
    /**
     * Lists .ftl email template names from the override and default directories, then applies the
     * RQL query to the resulting models in memory.
     */
    @ApiOperation(value = "Query Email Templates", notes = "", response = EmailTemplateModel.class, responseContainer = "Array")
    @ApiResponses({
        @ApiResponse(code = 200, message = "Ok", response = EmailTemplateModel.class),
        @ApiResponse(code = 403, message = "User does not have access", response = ResponseEntity.class)})
    @RequestMapping(method = RequestMethod.GET, value = "/email-templates")
    public ResponseEntity<PageQueryResultModel<EmailTemplateModel>> queryEmailTemplates(HttpServletRequest request) {
        RestProcessResult<PageQueryResultModel<EmailTemplateModel>> result = new RestProcessResult<>(HttpStatus.OK);
        this.checkUser(request, result);
        
        if(result.isOk()) {
            ASTNode query = RQLUtils.parseRQLtoAST(request.getQueryString());
            //Get all the email templates, overrides first
            List<String> filenames = new ArrayList<>();
            // Override names are collected first, and only when the override directory exists.
            if(ExcelReportsCommon.instance.overrideEmailTemplatesDirectory.isDirectory()) {
                for(String name : ExcelReportsCommon.instance.overrideEmailTemplatesDirectory.list()) {
                    if(name.endsWith(".ftl")) {
                        filenames.add(name);
                    }
                }
            }
            
            // A default name already present from the override directory is skipped. For example,
            // override {a.ftl} and defaults {a.ftl, b.ftl} give [a.ftl, b.ftl], with a.ftl
            // appearing once.
            for(String name : ExcelReportsCommon.instance.emailTemplatesDirectory.list()) {
                if(!filenames.contains(name)) {
                    if(name.endsWith(".ftl")) {
                        filenames.add(name);
                    }
                }
            }
            //Put them into a list of models
            List<EmailTemplateModel> values = new ArrayList<>(filenames.size());
            for(String name : filenames) {
                values.add(new EmailTemplateModel(name));
            }
            // When the parse gives no query, every name is returned unfiltered.
            List<EmailTemplateModel> results = query == null ? values : query.accept(new RQLToObjectListQuery<EmailTemplateModel>(), values);
            // The total is the count before RQL filtering: 5 files with a filter matching 2 give 2
            // items and a total of 5.
            PageQueryResultModel<EmailTemplateModel> body = new PageQueryResultModel<>(results, values.size());
            return result.createResponseEntity(body);
        }else {
            return result.createResponseEntity();
        }
    }

    /**
     * Overrides the base controller's hook that wraps a template VO in its REST model.
     */
    @Override
    public ExcelReportTemplateModel createModel(ExcelReportTemplateVO vo) {
        return new ExcelReportTemplateModel(vo);
    }
    
    /**
     * Check to see if a user has edit permission on an Excel Report Template
     */
    public static boolean hasTemplateEditPermission(User user, ExcelReportTemplateVO report)
            throws RuntimeException {
        // A null user or a null template is treated as having no rights instead of throwing.
        if (user == null)
            return false;

        if (report == null)
            return false;

        if (Permissions.hasAdminPermission(user))
            return true;

        // The owner may always edit. For example, user id 7 against template userId 7 gives true;
        // for any other user the template's edit permission is checked.
        if(report.getUserId() == user.getId()) {
            return true;
        }else {
            return Permissions.hasPermission(user, report.getEditPermission());
        }
    }
    
    /**
     * Check to see if the user is the owner of the template or an admin
     */
    public static boolean isTemplateOwner(User user, ExcelReportTemplateVO report)
            throws RuntimeException {
        // Same checks as hasTemplateEditPermission but with no permission fallback, so only admins
        // and the owner pass.
        if (user == null)
            return false;

        if (report == null)
            return false;

        if (Permissions.hasAdminPermission(user))
            return true;

        if(report.getUserId() == user.getId()) {
            return true;
        }else {
            return false;
        }
    }
}
