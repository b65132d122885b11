/*
 * Holds one generated Excel report run: its owner, the template it came from, its state, output
 * file name, timing, record count and time series. Read access comes from admin rights, ownership,
 * a read permission string or edit rights on the template. A run is built from a template and a
 * user, then checked by validate, which looks up the owner and the template. When an output file
 * name is set, validate also opens that file and has each time series check its point ranges
 * against the workbook's named ranges. JSON swaps numeric ids for a state code, a username and the
 * template xid, while Java serialization carries only the time series.
 */
package com.tallaren.mango.excelreports.vo;

import com.google.common.base.Preconditions;
import com.tallaren.mango.excelreports.ExcelReportsCommon;
import com.tallaren.mango.excelreports.dao.ExcelReportDao;
import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.AbstractDao;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.AbstractVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.serotonin.m2m2.vo.permission.Permissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class ExcelReportVO extends AbstractVO<ExcelReportVO> implements Serializable, JsonSerializable{

	public static final String XID_PREFIX = "XLR_";
	public static final int ERROR_MESSAGE_LIMIT = 512;
	/**
	 * Run states. The two failure states are zero or negative, and QUEUED is the starting value of
	 * the state field.
	 */
	public static final int REPORT_STATE_EMAIL_FAILED = -2;
	public static final int REPORT_STATE_FAILED = 0;
	public static final int REPORT_STATE_QUEUED = 1;
	public static final int REPORT_STATE_RUNNING = 2;
	public static final int REPORT_STATE_FINISHED = 3;
	
	
	
	/**
	 * Maps each state int to the code text used in JSON, so jsonRead and jsonWrite exchange names
	 * such as FINISHED rather than numbers. jsonRead treats -1 from getId as an unknown code.
	 */
	public static final ExportCodes REPORT_STATES = new ExportCodes();
	static{
		REPORT_STATES.addElement(REPORT_STATE_EMAIL_FAILED, "EMAIL_FAILED");
		REPORT_STATES.addElement(REPORT_STATE_FAILED, "FAILED");
		REPORT_STATES.addElement(REPORT_STATE_QUEUED, "QUEUED");
		REPORT_STATES.addElement(REPORT_STATE_RUNNING, "RUNNING");
		REPORT_STATES.addElement(REPORT_STATE_FINISHED, "FINISHED");
	}
	
	/**
	 * Objects made by either constructor start queued until setState is called.
	 */
	private int state = REPORT_STATE_QUEUED;
	/**
	 * Owner id. It is not a JsonProperty, so jsonRead and jsonWrite carry the owner as a username
	 * instead.
	 */
	private int userId;
	@JsonProperty
	private String readPermission;
	/**
	 * Not a JsonProperty either; it travels in JSON as templateXid.
	 */
	private int reportTemplateId;
	@JsonProperty
	private String filename;
	@JsonProperty
	private long reportRunTimestamp;
	@JsonProperty
	private long reportRunDuration;
	@JsonProperty
	private int recordCount;
	@JsonProperty
	private boolean preventPurge;
	@JsonProperty
	private List<ExcelReportTimeSeries> timeSeries;
	@JsonProperty
	private String errorMessage;
	
	private static final long serialVersionUID = -1L;
	/**
	 * Written first by writeObject and checked by readObject. A stream with any other version
	 * leaves timeSeries unset.
	 */
	private static final int version = 1;

	public ExcelReportVO() {
	}

	/**
	 * Builds a run for the given user with a fresh unique xid from the report DAO. The name, read
	 * permission, purge flag and time series come from the template. File name, timing and record
	 * count stay at their defaults until set.
	 */
	public ExcelReportVO(ExcelReportTemplateVO report, User user) {
		this.xid = ExcelReportDao.getInstance().generateUniqueXid();
		this.name = report.getName();
		this.userId = user.getId();
		this.readPermission = report.getReportReadPermission();
		this.reportTemplateId = report.getId();
		this.preventPurge = report.isPreventPurge();
		this.timeSeries = report.getTimeSeries();
	}
	
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getReadPermission() {
		return readPermission;
	}

	public void setReadPermission(String readPermission) {
		this.readPermission = readPermission;
	}

	public int getReportTemplateId() {
		return reportTemplateId;
	}

	public void setReportTemplateId(int reportTemplateId) {
		this.reportTemplateId = reportTemplateId;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getReportRunTimestamp() {
		return reportRunTimestamp;
	}

	public void setReportRunTimestamp(long reportRunTimestamp) {
		this.reportRunTimestamp = reportRunTimestamp;
	}

	public long getReportRunDuration() {
		return reportRunDuration;
	}

	public void setReportRunDuration(long reportRunDuration) {
		this.reportRunDuration = reportRunDuration;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public boolean isPreventPurge() {
		return preventPurge;
	}

	public void setPreventPurge(boolean preventPurge) {
		this.preventPurge = preventPurge;
	}

	public List<ExcelReportTimeSeries> getTimeSeries() {
		return timeSeries;
	}

	public void setTimeSeries(List<ExcelReportTimeSeries> timeSeries) {
		this.timeSeries = timeSeries;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}
	
	@Override
	public void validate(ProcessResult response){
		super.validate(response);
		//Ensure that the user actually exists
		UserDao dao = UserDao.getInstance();
		User user = dao.getUser(this.userId);
		if(user == null){
			response.addContextualMessage("username", "excelreports.validate.userDNE");
		}
		
		// With no user in context, permission checks fall back to the report's owner. If the owner
		// was not found either, null is passed on.
		User currentUser = Common.getUser();
		if(currentUser == null)
			currentUser = user;

		//Validate the permissions
		Permissions.validateAddedPermissions(readPermission, currentUser, response, "readPermission");
		
		//Ensure the template is valid
		ExcelReportTemplateVO template = ExcelReportTemplateDao.getInstance().get(this.reportTemplateId);
		// A missing template adds a message but does not stop the file and range checks below.
		if(template == null){
			response.addContextualMessage("template", "excelreports.validate.templateDNE");
		}
		
		//Validate points and their ranges
		if(!StringUtils.isEmpty(filename)){
			File reportFile = ExcelReportsCommon.instance.getReport(this);
			if(reportFile != null && reportFile.isFile()){
				try (FileInputStream in = new FileInputStream(reportFile)) {
					List<String> availableNamedRanges = ExcelReportsCommon.instance.findNamedRanges(in);
					// Shared by every series in this pass, so a range claimed by one series counts
					// as taken when the next is checked.
					Set<String> usedNamedRanges = new HashSet<String>();
					for(int i=0; i<timeSeries.size(); i++){
						ExcelReportTimeSeries series = timeSeries.get(i);
						// The index i lets each series build message paths for its own position.
						series.validate(response, i, availableNamedRanges, usedNamedRanges, false, currentUser);
					}
				} catch (InvalidFormatException e) {
					response.addContextualMessage("filename", "excelreports.validate.templateInvalidFileType");
				} catch (FileNotFoundException e) {
					response.addContextualMessage("filename", "excelreports.validate.templateDNE");
				} catch (IOException e) {
					response.addContextualMessage("filename", "excelreports.validate.templateFileError", e.getMessage());
				}
			}else{
				response.addContextualMessage("filename", "excelreports.validate.reportFileDNE");
			}
		}
	}
	
    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        super.jsonRead(reader, jsonObject);

        String text = jsonObject.getString("state");
        if (text != null) {
        	this.state = REPORT_STATES.getId(text);
            if (this.state == -1) {
                throw new TranslatableJsonException("emport.error.invalid", "state", text,
                        REPORT_STATES.getCodeList());
            }
        }
        

        // A user key that is present but blank fails, unlike a missing key.
        if(jsonObject.containsKey("user")){
        	 String username = jsonObject.getString("user");
             if (StringUtils.isBlank(username))
                 throw new TranslatableJsonException("emport.error.missingValue", "user");
             User user = UserDao.getInstance().getUser(username);
             if (user == null)
                 throw new TranslatableJsonException("emport.error.missingUser", username);
             else
                 this.userId = user.getId();
        }
        
        text = jsonObject.getString("templateXid");
        if (StringUtils.isBlank(text))
            throw new TranslatableJsonException("emport.error.missingValue", "templateXid");
        ExcelReportTemplateVO templateVo = ExcelReportTemplateDao.getInstance().getByXid(text);
        if(templateVo == null)
        	throw new TranslatableJsonException("excelreports.emport.templateVoDNE", text);
        this.reportTemplateId = templateVo.getId();
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
    	 super.jsonWrite(writer);
         writer.writeEntry("state", REPORT_STATES.getCode(this.state));
         writer.writeEntry("user", UserDao.getInstance().getUser(this.userId).getUsername());
         ExcelReportTemplateVO template = ExcelReportTemplateDao.getInstance().get(this.reportTemplateId);
         if(template != null)
             writer.writeEntry("templateXid", template.getXid());
    }
    
    
    @Override
	public String getTypeKey() {
		return "event.audit.excelreport";
	}
	
	/**
	 * Replaces default serialization, and of this class's fields only timeSeries is written. No
	 * constructor of this class runs on deserialization, so a read-back copy has state 0, which is
	 * FAILED, not QUEUED, and its owner, file name and counts are zero or null.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(version);
		out.writeObject(timeSeries);
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int ver = in.readInt();
		if(ver==1)
			timeSeries = (List<ExcelReportTimeSeries>)in.readObject();
	}
	
	@Override
	protected AbstractDao<ExcelReportVO> getDao() {
		return ExcelReportDao.getInstance();
	}

	/**
	 * Ensures the given user has permission to read this report, if not a permission exception is thrown
	 */
	public void ensureReadPermission(User user){
		if(!this.hasReadPermission(user))
			throw new PermissionException(new TranslatableMessage("permission.exception.excelreports.readReport", user.getUsername()), user);
	}
	
	/**
	 * Check if the given user has permission to read this report: admins, the owner, users granted read permission
	 * and users who can edit the report's template
	 */
	public boolean hasReadPermission(User user){
		Preconditions.checkNotNull(user);
		return Permissions.hasAdminPermission(user) || 
				this.userId == (user.getId()) ||
				Permissions.hasPermission(user, this.readPermission) ||
				this.hasTemplateEditPermission(user);
	}
	
	/**
	 * Check to see if this user is allowed to edit the template that this report was generated from
	 */
	private boolean hasTemplateEditPermission(User user){
		ExcelReportTemplateVO template = ExcelReportTemplateDao.getInstance().get(this.reportTemplateId);
		return template != null && template.hasEditPermission(user);
	}
	
	/**
	 * Ensures the given user is the owner of this report, if not a permission exception is thrown
	 */
	public void ensureOwner(User user){
		if(!this.isOwner(user))
			throw new PermissionException(new TranslatableMessage("permission.exception.excelreports.notReportOwner", user.getUsername()), user);
	}
	
	/**
	 * Checks to see if the given user is the owner of this report.  Will return true if the user is an admin.
	 */
	public boolean isOwner(User user){
		Preconditions.checkNotNull(user);
		return Permissions.hasAdminPermission(user) ||
				this.userId == (user.getId());
	}
}
