/*
 * Spring REST controller that serves Excel report templates: querying, reading, creating, updating
 * and deleting template records, and uploading and downloading their workbook files. Most
 * single-template handlers look the record up by xid or id, check the caller's rights on the
 * stored record, and then act. Read, update and create responses pass through loadNamedRanges,
 * which opens the workbook on disk and adds its named ranges to the model, so these fail with a
 * server error when the file is missing. Saving a template also schedules or unschedules its
 * report job. The validate-script handler compiles and runs a post-processing script against the
 * template's workbook and a sample email model, recording point writes instead of performing them.
 */
package com.tallaren.mango.rest.v2.excelreports;

import com.tallaren.mango.db.query.pojo.RQLToObjectListQuery;
import com.tallaren.mango.excelreports.ExcelReportsCommon;
import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.tallaren.mango.excelreports.rt.ExcelReportEmailCreator;
import com.tallaren.mango.excelreports.rt.ExcelReportJob;
import com.tallaren.mango.excelreports.rt.ExcelReportPostProcessingScriptTestUtility;
import com.tallaren.mango.excelreports.rt.ExcelReportPostProcessingScriptUtility;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries;
import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.tallaren.mango.excelreports.vo.PointRange;
import com.tallaren.mango.rest.v1.excelreports.model.ExcelFileMeta;
import com.tallaren.mango.rest.v1.excelreports.model.EmailTemplateModel;
import com.tallaren.mango.rest.v2.excelreports.model.ExcelReportTemplateModel;
import com.tallaren.mango.rest.v2.excelreports.model.MangoJavaScript;
import com.tallaren.mango.rest.v2.excelreports.model.MangoJavaScriptModel;
import com.tallaren.mango.rest.v2.excelreports.model.MangoJavaScriptResultModel;
import com.tallaren.mango.rest.v2.exception.BadRequestException;
import com.tallaren.mango.rest.v2.exception.GenericRestException;
import com.tallaren.mango.rest.v2.exception.NotFoundRestException;
import com.tallaren.mango.util.RQLUtils;
import com.tallaren.mango.util.exception.NotFoundException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.FileStoreDao;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.email.MessageFormatDirective;
import com.serotonin.m2m2.email.SubjectDirective;
import com.serotonin.m2m2.email.UsedImagesDirective;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.FileStoreDefinition;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.IDataPointValueSource;
import com.serotonin.m2m2.rt.script.CompiledScriptExecutor;
import com.serotonin.m2m2.rt.script.DataPointStateException;
import com.serotonin.m2m2.rt.script.ResultTypeException;
import com.serotonin.m2m2.rt.script.ScriptLog;
import com.serotonin.m2m2.rt.script.ScriptPointValueSetter;
import com.serotonin.m2m2.util.DateUtils;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.rest.v1.MangoVoRestController;
import com.serotonin.m2m2.web.mvc.rest.v1.exception.RestValidationFailedException;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.CompiledScript;
import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;

import net.jazdw.rql.parser.ASTNode;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.FormulaParsingWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

@Api(value="Excel report templates")
@RestController("ExcelReportTemplateRestControllerV2")
@RequestMapping("/v2/excel-report-templates")
public class ExcelReportTemplateRestController extends MangoVoRestController<ExcelReportTemplateVO, ExcelReportTemplateModel, ExcelReportTemplateDao> {

    /**
     * Takes no injected arguments and hands the DAO singleton to the generic base controller,
     * which backs the dao field used by the handlers below.
     */
    @Autowired
    public ExcelReportTemplateRestController() {
        super(ExcelReportTemplateDao.getInstance());
    }

    @ApiOperation(value = "Query report templates", response = ExcelReportTemplateModel.class, responseContainer = "Array")
    @RequestMapping(method = RequestMethod.GET)
    public QueryDataPageStream<ExcelReportTemplateVO> queryRQL(HttpServletRequest request,
            @AuthenticationPrincipal User user) {
        // The raw query string is parsed as RQL, so filtering, sorting and paging all arrive as
        // URL query syntax rather than named parameters.
        ASTNode query = RQLUtils.parseRQLtoAST(request.getQueryString());
        // The callback is built for the requesting user, so each streamed template is checked
        // against that user before it is written out.
        ExcelReportTemplateVoStreamCallback callback = new ExcelReportTemplateVoStreamCallback(this, user);
        FilteredPageQueryStream<ExcelReportTemplateVO, ExcelReportTemplateModel, ExcelReportTemplateDao> stream = new FilteredPageQueryStream<>(ExcelReportTemplateDao.getInstance(), this, query, callback);
        // setupQuery must run before the stream is returned; the framework then writes the results
        // when it serializes the response.
        stream.setupQuery();
        return stream;
    }

    @ApiOperation(value = "Get report template file")
    @RequestMapping(method = RequestMethod.GET, produces = {"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel"}, value = "/download-by-xid/{xid}")
    public ResponseEntity<Resource> getTemplateFileByXid(@PathVariable String xid, @AuthenticationPrincipal User user) throws IOException {
        ExcelReportTemplateVO vo = dao.getByXid(xid);

        if (vo == null)
            throw new NotFoundRestException();
        // Checked against the stored record, so a caller who cannot edit a template cannot
        // download its workbook either.
        vo.ensureEditPermission(user);

        File file = ExcelReportsCommon.instance.getExcelTemplateFile(vo);

        // The record can exist while its file is gone; this is reported as a 500 with a translated
        // message rather than a 404, because the template itself was found.
        if (!file.isFile()) {
            throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("excelreports.reportTemplateFileMissing"));
        }

        HttpHeaders header = new HttpHeaders();
        // The header uses the file name on disk, not the template name, so a download is saved
        // under the stored file's name.
        header.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + file.getName());
        return new ResponseEntity<>(new FileSystemResource(file), header, HttpStatus.OK);
    }


    @ApiOperation(value = "Get a template")
    @RequestMapping(method = RequestMethod.GET, value = "/{xid}")
    public ExcelReportTemplateModel getTemplate(@PathVariable String xid, @AuthenticationPrincipal User user) throws IOException, InvalidFormatException {
        ExcelReportTemplateVO template = dao.getByXid(xid);
        if (template == null)
            throw new NotFoundRestException();
        template.ensureEditPermission(user);

        // The response is built from the stored record plus the named ranges read from its
        // workbook, which is why a missing file also fails this read.
        return loadNamedRanges(template);
    }

    @ApiOperation(value = "Get a template by id")
    @RequestMapping(method = RequestMethod.GET, value = "/by-id/{id}")
    public ExcelReportTemplateModel getTemplateById(@PathVariable Integer id, @AuthenticationPrincipal User user) throws IOException, InvalidFormatException {
        ExcelReportTemplateVO template = dao.get(id);
        if (template == null)
            throw new NotFoundRestException();
        template.ensureEditPermission(user);

        // Same path as the xid lookup; only the key used to find the record differs.
        return loadNamedRanges(template);
    }

    @ApiOperation(value = "Update a template")
    @RequestMapping(method = RequestMethod.PUT, value = "/{xid}")
    public ExcelReportTemplateModel updateTemplate(@PathVariable String xid,
            @RequestBody ExcelReportTemplateModel model,
            @AuthenticationPrincipal User user,
            @RequestHeader(value="initiatorId", required=false) String initiatorId) throws InvalidFormatException, IOException {

        ExcelReportTemplateVO template = dao.getByXid(xid);
        if (template == null)
            throw new NotFoundRestException();
        // Rights are checked on the stored template, not on the incoming body, so a client cannot
        // grant itself access by editing fields in the payload.
        template.ensureEditPermission(user);

        //Keep the stored id and owner
        ExcelReportTemplateVO updated = model.getData();
        // The stored id and owner replace whatever the body carries, so a PUT can neither retarget
        // another record nor change the template's owner.
        updated.setId(template.getId());
        updated.setUserId(template.getUserId());

        //Throws if invalid
        updated.ensureValid();
        // Validation runs before saving, so an invalid body leaves the stored record untouched.
        this.dao.save(updated, initiatorId);

        //Reschedule
        if(updated.isSchedule()) {
            // Scheduling follows the saved state: a template switched from scheduled to
            // unscheduled has its job removed, and one still scheduled has its job set up again
            // with the new settings.
            ExcelReportJob.scheduleReportJob(updated);
        }else {
            ExcelReportJob.unscheduleReportJob(updated);
        }

        // Named ranges are read from the updated template's file reference, so an update pointing
        // at a missing file is saved and rescheduled and only then fails with a 500.
        return loadNamedRanges(updated);
    }

    @ApiOperation(value = "Update a template by id")
    @RequestMapping(method = RequestMethod.PUT, value = "/by-id/{id}")
    public ExcelReportTemplateModel updateTemplateById(@PathVariable Integer id,
            @RequestBody ExcelReportTemplateModel model,
            @AuthenticationPrincipal User user,
            @RequestHeader(value="initiatorId", required=false) String initiatorId) throws InvalidFormatException, IOException {

        // Same update sequence as the xid handler, with the record found by numeric id instead.
        ExcelReportTemplateVO template = dao.get(id);
        if (template == null)
            throw new NotFoundRestException();
        template.ensureEditPermission(user);

        //Keep the stored id and owner
        ExcelReportTemplateVO updated = model.getData();
        updated.setId(template.getId());
        updated.setUserId(template.getUserId());

        //Throws if invalid
        updated.ensureValid();

        // Saved only after the id and owner copy and the validation have both succeeded.
        this.dao.save(updated, initiatorId);

        //Reschedule
        if(updated.isSchedule()) {
            ExcelReportJob.scheduleReportJob(updated);
        }else {
            ExcelReportJob.unscheduleReportJob(updated);
        }

        // As with the xid update, the save and the job change have already happened if reading the
        // workbook here fails.
        return loadNamedRanges(updated);
    }

    @ApiOperation(value = "Create new template")
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<ExcelReportTemplateModel> createNewTemplate(@ApiParam(value = "Template to save", required = true)
            @RequestBody ExcelReportTemplateModel model,
            UriComponentsBuilder builder,
            @AuthenticationPrincipal User user,
            @RequestHeader(value="initiatorId", required=false) String initiatorId
            ) throws InvalidFormatException, IOException {

        // The license check runs before the body is read, so a failed check stops creation before
        // any record is built or saved.
        ExcelReportsCommon.instance.checkLicense(1);

        ExcelReportTemplateVO template = model.getData();
        // The id is forced to NEW_ID so the save inserts a new row even if the body carried an id.
        template.setId(Common.NEW_ID);

        //Generate an xid if none was given
        if(StringUtils.isBlank(template.getXid()))
            template.setXid(this.dao.generateUniqueXid());

        // The caller becomes the owner, which later decides who may delete the template and whose
        // permissions scripts run with.
        template.setUserId(user.getId());

        //Throws if invalid
        template.ensureValid();

        this.dao.save(template, initiatorId);

        // A new template has no job yet, so only the scheduled case needs action here.
        if(template.isSchedule()) {
            ExcelReportJob.scheduleReportJob(template);
        }

        HttpHeaders headers = new HttpHeaders();
        // The Location header points to the xid-based GET for the new template.
        headers.setLocation(builder.path("/v2/excel-report-templates/{xid}").buildAndExpand(template.getXid()).toUri());

        return new ResponseEntity<>(loadNamedRanges(template), headers, HttpStatus.CREATED);
    }

    @ApiOperation(value = "Delete a template")
    @RequestMapping(method = RequestMethod.DELETE, value = "/{xid}")
    public ResponseEntity<ExcelReportTemplateModel> deleteTemplate(@PathVariable String xid,
            @AuthenticationPrincipal User user,
            @RequestHeader(value="initiatorId", required=false) String initiatorId) throws InvalidFormatException, IOException {
        ExcelReportTemplateVO template = this.dao.getByXid(xid);

        if (template == null)
            throw new NotFoundRestException();

        // Deletion requires ownership through ensureOwner, a stricter test than the edit check
        // used by reads and updates.
        template.ensureOwner(user);

        // The row is deleted first and the job removed after, using the template object already
        // loaded, so its id and xid are still available.
        this.dao.delete(template.getId(), initiatorId);
        ExcelReportJob.unscheduleReportJob(template);

        // The deleted template is returned through the plain constructor, so no workbook is read
        // and a missing file does not block the response.
        return new ResponseEntity<>(new ExcelReportTemplateModel(template), HttpStatus.OK);
    }

    @ApiOperation(value = "Delete a template by id")
    @RequestMapping(method = RequestMethod.DELETE, value = "/by-id/{id}")
    public ResponseEntity<ExcelReportTemplateModel> deleteTemplateByid(@PathVariable Integer id,
            @AuthenticationPrincipal User user,
            @RequestHeader(value="initiatorId", required=false) String initiatorId) throws InvalidFormatException, IOException {
        ExcelReportTemplateVO template = this.dao.get(id);

        if (template == null)
            throw new NotFoundRestException();

        // As with the xid delete, only the owner passes this check.
        template.ensureOwner(user);

        this.dao.delete(template.getId(), initiatorId);
        ExcelReportJob.unscheduleReportJob(template);

        return new ResponseEntity<>(new ExcelReportTemplateModel(template), HttpStatus.OK);
    }

    @ApiOperation(value = "Query email templates", response = EmailTemplateModel.class, responseContainer = "Array")
    @RequestMapping(method = RequestMethod.GET, value = "/email-templates")
    public PageQueryResultModel<EmailTemplateModel> queryEmailTemplates(HttpServletRequest request,
            @AuthenticationPrincipal User user) {
        // A null AST means no query string, in which case all templates are returned unfiltered.
        ASTNode query = RQLUtils.parseRQLtoAST(request.getQueryString());
        List<String> filenames = new ArrayList<>();
        // The override directory is read first and is optional; its .ftl files are listed ahead of
        // the defaults.
        if (ExcelReportsCommon.instance.overrideEmailTemplatesDirectory.isDirectory()) {
            for (String name : ExcelReportsCommon.instance.overrideEmailTemplatesDirectory.list()) {
                if (name.endsWith(".ftl"))
                    filenames.add(name);
            }
        }

        // A default template is added only if no override with the same name was already listed,
        // so an override hides the default file. For example, with report.ftl in both directories
        // it appears once, taken from the override listing.
        for (String name : ExcelReportsCommon.instance.emailTemplatesDirectory.list()) {
            if (!filenames.contains(name) && name.endsWith(".ftl"))
                filenames.add(name);
        }

        List<EmailTemplateModel> values = new ArrayList<>(filenames.size());
        for (String name : filenames) {
            values.add(new EmailTemplateModel(name));
        }
        // The RQL query is applied to the in-memory list rather than to a database.
        List<EmailTemplateModel> results = query == null ? values : query.accept(new RQLToObjectListQuery<>(), values);
        // The total passed here is the count before filtering, so it reports all available
        // templates, not the number of matches.
        return new PageQueryResultModel<EmailTemplateModel>(results, values.size());
    }

    @ApiOperation(value = "Get named ranges for a report template")
    @RequestMapping(method = RequestMethod.POST, value = "/load-named-ranges")
    public ExcelReportTemplateModel getNamedRanges(
            @ApiParam(value = "Report template model containing fileStoreName and filename", required = true) @RequestBody ExcelReportTemplateModel model,
            @AuthenticationPrincipal User user) throws InvalidFormatException, IOException {
        // The template here comes straight from the body and is never stored; only its file store
        // name and filename matter.
        ExcelReportTemplateVO template = model.getData();

        // An unknown file store is reported as not found rather than as a bad request.
        FileStoreDefinition fileStoreDefinition = FileStoreDao.getInstance().getFileStoreDefinition(template.getFileStoreName());
        if (fileStoreDefinition == null)
            throw new NotFoundRestException();

        File file = ExcelReportsCommon.instance.getExcelTemplateFile(template);
        // The resolved template file must lie under the store's root after canonicalisation, so
        // names containing .. or links that lead outside the store are rejected as not found.
        if (!isInsideDirectory(fileStoreDefinition.getRoot(), file))
            throw new NotFoundRestException();

        return loadNamedRanges(template);
    }

    /**
     * Both paths are canonicalised before the prefix test, resolving .. segments and symbolic
     * links. Path.startsWith compares whole name elements, so /data/store2/x is not inside
     * /data/store, while /data/store/sub/x is.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
    }

    @Override
    public ExcelReportTemplateModel createModel(ExcelReportTemplateVO vo) {
        // Supplies the model type the base controller uses when turning stored templates into
        // responses, such as in queryRQL's stream.
        return new ExcelReportTemplateModel(vo);
    }

    @ApiOperation(value = "Upload new template file", notes = "", response = ExcelFileMeta.class, responseContainer = "Array")
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Template Uploaded",
                    response = Map.class),
            @ApiResponse(code = 401, message = "Unauthorized Access",
                    response = ResponseEntity.class),
            @ApiResponse(code = 409, message = "Template Already Exists") })
    @RequestMapping(method = RequestMethod.POST, value = "/upload")
    public ResponseEntity<List<ExcelFileMeta>> uploadTemplate(
            @RequestPart("files[]") List<MultipartFile> multipartFiles,
            @AuthenticationPrincipal User user,
            UriComponentsBuilder builder,
            HttpServletRequest request) throws RestValidationFailedException, InvalidFormatException, IOException {

        List<ExcelFileMeta> metas = new ArrayList<>();

        // An empty part list is a 400, but parts that are present and empty are skipped below, so
        // a request with only empty files returns 200 with an empty list.
        if(multipartFiles.size() == 0)
            throw new BadRequestException(new TranslatableMessage("common.noData"));

        for (MultipartFile file : multipartFiles) {
            if (!file.isEmpty()) {
                String filename = file.getOriginalFilename();
                // The stored name can differ from the uploaded one; the returned meta carries the
                // stored name so clients can refer to the saved file.
                File newFile = ExcelReportsCommon.instance.getUniqueFilename(filename);
                String newFilename = newFile.getName();

                try (InputStream in = file.getInputStream()) {
                    // Files.copy without options throws if the target already exists, so this
                    // relies on getUniqueFilename returning a path not yet in use.
                    Files.copy(in, newFile.toPath());
                }

                Set<String> uniqueRanges = null;

                // A second stream is opened because the copy above consumed the first one; the
                // named ranges are read from the upload itself rather than the saved copy.
                try (InputStream in = file.getInputStream()) {
                    uniqueRanges = ExcelReportsCommon.instance.findUniqueNamedRanges(in);;
                }

                // The URL is built from a clone so each iteration starts from the original request
                // builder instead of appending to the previous file's path.
                URI url = builder.cloneBuilder().path("/file-stores/{storeName}/{file}").buildAndExpand("EXCEL_REPORT_TEMPLATES", newFilename).toUri();

                ExcelFileMeta meta = new ExcelFileMeta("EXCEL_REPORT_TEMPLATES", newFilename,
                        newFile.length(), url.toString(), uniqueRanges);

                metas.add(meta);
            }
        }
        // Returns 200 with one entry per non-empty uploaded file, in upload order.
        return ResponseEntity.ok(metas);
    }

    @ApiOperation(value = "Validate a Script", notes = "Admin Only")
    @RequestMapping(method = RequestMethod.POST, value = "/validate-script")
    public MangoJavaScriptResultModel validateScript(
            @RequestParam(value = "templateId", required = true) int templateId,
            @RequestBody MangoJavaScriptModel model,
            @ApiParam(value = "User", required = true) @AuthenticationPrincipal User user, UriComponentsBuilder builder)
                    throws IOException, EncryptedDocumentException, InvalidFormatException {

        ExcelReportTemplateVO vo = dao.get(templateId);

        if (vo == null)
            throw new NotFoundException();

        // Edit rights on the template are required because the script runs against this template's
        // workbook and settings.
        vo.ensureEditPermission(user); //Must be able to edit this template to use it as script context

        //Use owning user for context
        User reportOwner = UserDao.getInstance().get(vo.getUserId());
        if (reportOwner != null)
            model.setPermissions(reportOwner.getPermissionsSet());
        else
            model.setPermissions(user.getPermissionsSet());

        boolean isXlsx;
        Workbook workbook;
        FormulaParsingWorkbook evaluationWorkbook;
        SpreadsheetVersion version;

        // The workbook is located from the stored template, not from the request body, so the
        // script always runs against the saved file.
        FileStoreDefinition fileStoreDefinition = FileStoreDao.getInstance().getFileStoreDefinition(vo.getFileStoreName());

        if (fileStoreDefinition == null) {
            throw new NotFoundException();
        }

        File wbFile = new File(fileStoreDefinition.getRoot(), vo.getFilename());
        // Same canonical containment test as the named-range endpoint, applied to root plus stored
        // filename.
        if (!isInsideDirectory(fileStoreDefinition.getRoot(), wbFile)) {
            throw new NotFoundException();
        }

        // The buffered stream supports mark and reset, which FileMagic needs to peek at the header
        // and rewind so WorkbookFactory can read from the start.
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(wbFile))) {
            // OOXML means an .xlsx file; anything else is treated as the older binary format.
            isXlsx = FileMagic.valueOf(stream) == FileMagic.OOXML;
            workbook = WorkbookFactory.create(stream);
        }

        // The cast follows the detected format, since WorkbookFactory returns an XSSFWorkbook for
        // OOXML input and an HSSFWorkbook for the binary format.
        if (isXlsx)
            evaluationWorkbook = XSSFEvaluationWorkbook.create((XSSFWorkbook)workbook);
        else
            evaluationWorkbook = HSSFEvaluationWorkbook.create((HSSFWorkbook) workbook);

        // The spreadsheet version sets limits such as the maximum rows and columns, and is handed
        // to the test utility together with the workbook.
        version = evaluationWorkbook.getSpreadsheetVersion();

        MangoJavaScriptResultModel result = new MangoJavaScriptResultModel();

        MangoJavaScript script = model.toVO();

        StringWriter scriptOut = new StringWriter();
        int logLevel = script.getLogLevel();

        // An empty script skips execution entirely, so the result comes back with no errors, no
        // actions and no script output set.
        if (!StringUtils.isEmpty(script.getScript())) {
            PrintWriter scriptWriter = new PrintWriter(scriptOut);

            // The log writes into scriptOut through the PrintWriter, and that buffer is copied
            // into the result in the finally block.
            try (ScriptLog log = new ScriptLog(vo.getXid(), logLevel, scriptWriter)) {

                Map<String, Object> additionalContext = new HashMap<String, Object>();
                // The script gets a test variant of the post-processing utility under the same
                // context key the real utility uses, so report scripts run unchanged here.
                ExcelReportPostProcessingScriptTestUtility util = new ExcelReportPostProcessingScriptTestUtility(workbook, version);
                additionalContext.put(ExcelReportPostProcessingScriptUtility.CONTEXT_KEY, util);
                // The model variable holds a sample email model built from this template, as
                // produced by createEmailModel.
                additionalContext.put("model", createEmailModel(vo, user));

                //Convert Point Values
                Map<String, IDataPointValueSource> scriptContext = CompiledScriptExecutor.convertScriptContextForScriptValidation(script.getContext());

                // The script text is taken from the request model, while context, log level and
                // permissions come from the converted VO.
                CompiledScript postProcessingScript = CompiledScriptExecutor.compile(model.getScript());

                // Runs with the owner-based permissions chosen above, an alphanumeric result type
                // and the current time for both timestamp arguments.
                CompiledScriptExecutor.execute(postProcessingScript, scriptContext, additionalContext, Common.timer.currentTimeMillis(),
                        DataTypes.ALPHANUMERIC, Common.timer.currentTimeMillis(), script.getPermissions(), log,
                        new ScriptPointValueSetter(script.getPermissions()) {
                            // Left empty because set is overridden below, so nothing ever reaches
                            // the point.
                            @Override
                            protected void setImpl(IDataPointValueSource point, Object value, long timestamp,
                                    String annotation) {
                                // No op
                            }

                            // Replaces the normal write with a report: each attempted set becomes
                            // an action in the result, and no point value changes.
                            @Override
                            public void set(IDataPointValueSource point, Object value, long timestamp,
                                    String annotation) {

                                DataPointRT dprt = (DataPointRT)point;

                                // A point that cannot be set is reported as an error, checked
                                // before permissions, so a non-settable point reports only this
                                // error and no permission warning.
                                if (!dprt.getVO().getPointLocator().isSettable()) {
                                    result.addAction(new MangoJavaScriptResultModel.MangoJavaScriptAction(new TranslatableMessage(
                                            "javascript.validate.pointNotSettable", dprt.getVO().getExtendedName()), ProcessMessage.Level.error));
                                } else if(!Permissions.hasDataPointSetPermission(this.permissions, dprt.getVO())) {
                                    // The permission test uses the permissions given to the
                                    // setter, which are the template owner's when that user
                                    // exists.
                                    result.addAction(new MangoJavaScriptResultModel.MangoJavaScriptAction(new TranslatableMessage(
                                            "javascript.validate.pointPermissionsFailure", dprt.getVO().getXid()),
                                            ProcessMessage.Level.warning));
                                } else {

                                    // An annotation, when present, is included in the message;
                                    // both messages print the timestamp with the shared sdf
                                    // formatter.
                                    if(annotation != null)
                                        result.addAction(new MangoJavaScriptResultModel.MangoJavaScriptAction(new TranslatableMessage(
                                                "javascript.validate.setPointValueAnnotation", dprt.getVO().getExtendedName(), value,
                                                sdf.print(timestamp), annotation)));
                                    else
                                        result.addAction(new MangoJavaScriptResultModel.MangoJavaScriptAction(new TranslatableMessage(
                                                "javascript.validate.setPointValue", dprt.getVO().getExtendedName(), value,
                                                sdf.print(timestamp))));
                                }
                            }
                        }
                        , new ArrayList<>(), false);
            } catch (ScriptException e) {
                // Compile and runtime script errors become a result error with line and column
                // where the engine gave them.
                result.addError(createScriptError(e));
            } catch (ResultTypeException | DataPointStateException e) {
                // Result type and point state failures carry their own translated message, which
                // is passed through as is.
                result.addError(new MangoJavaScriptResultModel.MangoJavaScriptError(e.getTranslatableMessage()));
            } finally {
                // Runs on success and on failure, so anything logged before an error is still
                // returned with it.
                result.setScriptOutput(scriptOut.toString());
            }
        }
        return result;
    }
    /**
     * Builds a sample email model for the script context: a finished report for the template with
     * the current time as run timestamp, a run duration of 10000 ms and a record count of 1000,
     * plus the formatting helpers and series data a report email would use.
     */
    private Map<String, Object> createEmailModel(ExcelReportTemplateVO template, User submitter) {

        SubjectDirective subjectDirective = new SubjectDirective(Common.getTranslations());

        //Owner of template is used for date formatting
        User user = UserDao.getInstance().get(template.getUserId());
        if(user == null)
            user = submitter;

        DateTimeZone dtz;
        String username;
        // If neither user is found, the JVM default zone and the username unknown are used, so the
        // model is still complete.
        if (user != null) {
            dtz = user.getDateTimeZoneInstance();
            username = user.getUsername();
        } else {
            dtz = DateTimeZone.getDefault();
            username = "unknown";
        }

        DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss z");
        // Every date in the model is printed in the chosen user's zone, and the same formatter is
        // exposed as dateFormat for the script to use.
        dateFormat = dateFormat.withZone(dtz);

        ExcelReportVO report = new ExcelReportVO(template, user);
        report.setReportRunTimestamp(Common.timer.currentTimeMillis());
        report.setState(ExcelReportVO.REPORT_STATE_FINISHED);
        report.setReportRunDuration(10000);
        report.setRecordCount(1000);

        UsedImagesDirective inlineImages = new UsedImagesDirective();
        // Create the model.
        Map<String, Object> model = new HashMap<>();
        model.put("fmt", new MessageFormatDirective(Common.getTranslations()));
        model.put("username", username);
        model.put("subject", subjectDirective);
        model.put("report", report);

        model.put("reportRunTime", dateFormat.print(report.getReportRunTimestamp()));
        // The 10000 ms duration is turned into a translated readable duration, as an email would
        // show it.
        model.put("reportRunDuration", DateUtils.getDuration(report.getReportRunDuration()).translate(Common.getTranslations()));
        model.put("reportRecordCount", report.getRecordCount());

        model.put("template", template);
        // The inline value is the prefix for content-id image references in email HTML.
        model.put("inline", "cid:");
        model.put("img", inlineImages);
        model.put("dateFormat", dateFormat);

        List<ExcelReportEmailCreator.SeriesModel> timeSeries = new ArrayList<>();

        // One series model per time series in the report, with start and finish printed in the
        // chosen user's zone.
        for (ExcelReportTimeSeries series : report.getTimeSeries()) {
            ExcelReportEmailCreator.SeriesModel seriesModel = new ExcelReportEmailCreator.SeriesModel(series.getNamedRange(),
                    dateFormat.print(series.getStartTimestamp()),
                    dateFormat.print(series.getFinishTimestamp()));
            List<ExcelReportEmailCreator.PointModel> points = new ArrayList<>();
            for(PointRange range : series.getPoints()) {
                // Points whose data point no longer exists are left out, so a series can end up
                // with fewer points than its ranges.
                DataPointVO dp = DataPointDao.getInstance().get(range.getDataPointId());
                if(dp != null)
                    points.add(new ExcelReportEmailCreator.PointModel(dp.getXid(), dp.getName(), dp.getDeviceName()));
            }
            seriesModel.setPoints(points);
            timeSeries.add(seriesModel);
        }

        model.put("timeSeries", timeSeries);

        return model;
    }

    /**
     * Has no zone set, so Joda prints timestamps in the JVM default zone, not in the user zone
     * used by the email model.
     */
    private static final DateTimeFormatter sdf = DateTimeFormat.forPattern("dd MMM yyyy HH:mm:ss z");
    public static MangoJavaScriptResultModel.MangoJavaScriptError createScriptError(ScriptException e) {
        // A ScriptException can have no message; a fixed text is used then, so the error shown is
        // never empty.
        String message = e.getMessage();
        if(message == null)
            message = "null pointer exception";
        return new MangoJavaScriptResultModel.MangoJavaScriptError(new TranslatableMessage("common.default", message),
                e.getLineNumber() == -1 ? null : e.getLineNumber(),
                        e.getColumnNumber() == -1 ? null : e.getColumnNumber());
    }

    /**
     * Shared by the get, update and create handlers, so each of their responses carries the full
     * set of named ranges in the template's workbook.
     */
    private ExcelReportTemplateModel loadNamedRanges(ExcelReportTemplateVO template) throws IOException, InvalidFormatException {
        ExcelReportTemplateModel model = new ExcelReportTemplateModel(template);

        File file = ExcelReportsCommon.instance.getExcelTemplateFile(template);

        // A missing template file is a 500 rather than a 404 because the template record itself
        // exists.
        if (!file.isFile()) {
            throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("excelreports.reportTemplateFileMissing"));
        }

        // The stream is closed when the try block ends, after the named ranges have been read and
        // stored in the model.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            //Load named ranges
            Set<String> uniqueRanges = ExcelReportsCommon.instance.findUniqueNamedRanges(in);
            model.setAllNamedRanges(uniqueRanges);
        }
        return model;
    }
}
