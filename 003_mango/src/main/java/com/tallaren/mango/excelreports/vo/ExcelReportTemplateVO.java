/*
 * Holds the settings of one Excel report template and checks them together: owner, permissions,
 * template file and store, schedule, email delivery, scripts and time series. validate looks up
 * the owner, the template file and its named ranges, compiles scripts and parses the cron, adding
 * messages to a ProcessResult. It also clears the cron or resets the email template when that
 * feature is off. JSON import and export handle the owner, schedule and email settings by hand.
 * Java serialization carries the time series, recipients and both scripts under a version number,
 * and the permission methods decide edit and owner access.
 */
package com.tallaren.mango.excelreports.vo;

import com.google.common.base.Preconditions;
import com.tallaren.mango.excelreports.ExcelReportsCommon;
import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonArray;
import com.serotonin.json.type.JsonBoolean;
import com.serotonin.json.type.JsonObject;
import com.serotonin.json.type.JsonValue;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.AbstractDao;
import com.serotonin.m2m2.db.dao.MailingListDao;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.script.CompiledScriptExecutor;
import com.serotonin.m2m2.vo.AbstractVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.mailingList.EmailRecipient;
import com.serotonin.m2m2.vo.mailingList.MailingList;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.dwr.beans.RecipientListEntryBean;
import com.serotonin.timer.CronTimerTrigger;
import com.serotonin.util.SerializationHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.script.ScriptException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.jooq.tools.StringUtils;

/**
 * This class is a database POJO For Excel Report Templates. It is also a JSONSerializable class
 */

public class ExcelReportTemplateVO extends AbstractVO<ExcelReportTemplateVO> implements Serializable, JsonSerializable {

    public static final String XID_PREFIX = "XLT_";
    
    
    /**
     * Id of the owning user. validate requires it to match an existing user, and matching it
     * grants both edit and owner rights.
     */
    private int userId;
    @JsonProperty
    private String editPermission; //What permissions needed to edit?
    @JsonProperty
    private String reportReadPermission; //What Permission to report instances do we have?
    @JsonProperty
    private String filename; //Report Template Filename
    /**
     * Names the file store in which filename is looked up; the default is the same store name the
     * schema upgrade writes into existing rows.
     */
    @JsonProperty
    private String fileStoreName = "EXCEL_REPORT_TEMPLATES"; //Which FileStore contains our report templates
    @JsonProperty
    private boolean preventPurge; //Should the generated reports be deleted automatically? true->no, false->yes
    /**
     * The cron is parsed in validate only when this is true; otherwise validate blanks
     * scheduleCron.
     */
    private boolean schedule; //Should we run this on a schedule?
    private String scheduleCron; //Cron String
    /**
     * When true, validate requires at least one recipient and an existing email template; when
     * false, it resets emailTemplateFilename to the default.
     */
    private boolean email; //Should we email reports upon creation?
    /**
     * Starts as an empty list, so jsonRead can merge imported recipients into it and validate can
     * call size() without a null check.
     */
    private List<RecipientListEntryBean> recipients = new ArrayList<>(); //To whom to send
    private boolean zipData = false; //Should we zip the attached reports?
    @JsonProperty
    private String emailTemplateFilename = "reportEmailBody.ftl"; //Filename for the email body template
    @JsonProperty
    private String postProcessingScript; //Script to run after the report is created
    @JsonProperty
    private String emailModelScript; //Script to run before emailing to generate the model for the email template
    @JsonProperty
    private List<ExcelReportTimeSeries> timeSeries; //What do we put in the report?
    
    
    private static final long serialVersionUID = -1L;
    /**
     * Stream layout version written by writeObject; readObject also still accepts version 1, which
     * lacked the two scripts.
     */
    private static final int version = 2;
    
    
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getEditPermission() {
        return editPermission;
    }

    public void setEditPermission(String editPermission) {
        this.editPermission = editPermission;
    }

    public String getReportReadPermission() {
        return reportReadPermission;
    }

    public void setReportReadPermission(String readPermission) {
        this.reportReadPermission = readPermission;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFileStoreName() {
        return fileStoreName;
    }

    public void setFileStoreName(String fileStoreName) {
        this.fileStoreName = fileStoreName;
    }

    public boolean isPreventPurge() {
        return preventPurge;
    }

    public void setPreventPurge(boolean prevent) {
        this.preventPurge = prevent;
    }
    
    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public String getScheduleCron() {
        return scheduleCron;
    }

    public void setScheduleCron(String scheduleCron) {
        this.scheduleCron = scheduleCron;
    }

    public boolean isEmail() {
        return email;
    }

    public void setEmail(boolean email) {
        this.email = email;
    }
    public List<RecipientListEntryBean> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<RecipientListEntryBean> recipients) {
        this.recipients = recipients;
    }

    public boolean isZipData() {
        return zipData;
    }

    public void setZipData(boolean zipData) {
        this.zipData = zipData;
    }
    
    public String getEmailTemplateFilename() {
        return emailTemplateFilename;
    }

    public void setEmailTemplateFilename(String emailTemplateFilename) {
        this.emailTemplateFilename = emailTemplateFilename;
    }
    
    public String getPostProcessingScript() {
        return postProcessingScript;
    }

    public void setPostProcessingScript(String postProcessingScript) {
        this.postProcessingScript = postProcessingScript;
    }
    
    public String getEmailModelScript() {
        return emailModelScript;
    }

    public void setEmailModelScript(String emailModelScript) {
        this.emailModelScript = emailModelScript;
    }

    public List<ExcelReportTimeSeries> getTimeSeries() {
        return timeSeries;
    }

    public void setTimeSeries(List<ExcelReportTimeSeries> timeSeries) {
        this.timeSeries = timeSeries;
    }

    @Override
    public void validate(ProcessResult response) {
        // The base class checks run first, so their messages come before these.
        super.validate(response);
        
        //Ensure UserId is user
        UserDao dao = UserDao.getInstance();
        // A missing owner is reported but validation goes on, so user may be null from here on.
        User user = dao.getUser(userId);
        if(user == null)
            response.addContextualMessage("userId", "excelreports.validate.userDNE");
        
        //By default we use the editing user in generation of query
        User currentUser = Common.getUser();
        // When there is no user in the current context, the permission checks fall back to the
        // owner, which may itself be null.
        if(currentUser == null) {
            currentUser = user;
        }

        //Validate permissions
        Permissions.validateAddedPermissions(this.reportReadPermission, currentUser, response, "reportReadPermission");
        Permissions.validateAddedPermissions(this.editPermission, currentUser, response, "editPermission");

        
        //Ensure filename is not empty and exists and has the proper extension?
        File templateFile = null;
        // Any failure while resolving the template path is treated the same as a missing file.
        try {
        	templateFile = ExcelReportsCommon.instance.getExcelTemplateFile(this);
        }catch(Exception e) {
        	//TODO Log me?
        }
        
        if(templateFile == null || !templateFile.isFile()) {
            response.addContextualMessage("filename", "excelreports.validate.templateDNE");
        }else {
            //Try to open it
            try (InputStream in = new BufferedInputStream(new FileInputStream(templateFile))){
                // The template is opened once to list its named ranges. One usedNamedRanges set is
                // shared by every series, so a range taken while validating one series is visible
                // when the next is validated.
                List<String> availableNamedRanges = ExcelReportsCommon.instance.findNamedRanges(in);
                Set<String> usedNamedRanges = new HashSet<>();
                //Validate time series
                for(int i=0; timeSeries != null && i<timeSeries.size(); i++) {
                    ExcelReportTimeSeries series = timeSeries.get(i);
                    // The schedule flag and the resolved user are passed on for each series' own
                    // checks.
                    series.validate(response, i, availableNamedRanges, usedNamedRanges, schedule, currentUser);
                }
            }catch(InvalidFormatException e) {
                response.addContextualMessage("filename", "excelreports.validate.templateInvalidFileType");
            }catch(FileNotFoundException e) {
                response.addContextualMessage("filename", "excelreports.validate.templateDNE");
            }catch(IOException e) {
                response.addContextualMessage("filename", "excelreports.validate.templateFileError", e.getMessage());
            }
            
        }
        
        //Ensure the Post Processing Script compiles
        if(!StringUtils.isEmpty(postProcessingScript)) {
            try {
                CompiledScriptExecutor.compile(postProcessingScript);
            } catch (ScriptException e) {
                response.addContextualMessage("postProcessingScript", "excelreports.validate.scriptError", e.getMessage());
            }
        }
        
        //If we are scheduling we need to validate the schedule cron
        if(this.schedule){
            try {
                // The trigger is built only to see whether the expression parses, and the object
                // is then dropped.
                new CronTimerTrigger(scheduleCron);
            }catch(ParseException e) {
                response.addContextualMessage("scheduleCron", "validate.invalidValue");
            }
        }else {
            //Set it to empty
            scheduleCron = "";
        }
        
        //If we are emailing we need to validate the recipients
        if(this.email){
            // With email on, an empty recipient list is an error. Otherwise each mailing-list or
            // user entry is looked up by its reference id, and its index goes into the message
            // path, such as "recipients[2]".
            if(recipients.size() == 0) {
                response.addContextualMessage("recipients", "excelreports.validate.needRecip");
            }else {
                //Check if recipients are valid
                MailingListDao mlDao = MailingListDao.getInstance();
                for(int i=0; i<recipients.size(); i++) {
                    RecipientListEntryBean bean = recipients.get(i);
                    
                    switch (bean.getRecipientType()) {
                        
                        case EmailRecipient.TYPE_MAILING_LIST:
                            MailingList l = mlDao.getMailingList(bean.getReferenceId());
                            if(l == null)
                                response.addContextualMessage("recipients["+i+"]", "excelreports.validate.invalidMailingList");
                            break;
                        case EmailRecipient.TYPE_USER:
                            User u = UserDao.getInstance().get(bean.getReferenceId());
                            if(u == null)
                                response.addContextualMessage("recipients["+i+"]", "excelreports.validate.userDNE");
                            break;
                        // Other recipient types, such as plain addresses, pass without any check.
                        default:
                            break;
                    } 
                    //TODO If it is an email address we need to ensure it's valid, but what if we are using substitution
                    // for the first portion, how do we check?
                }
            }
            
            //Ensure the Email Template Exists
            File emailTemplateFile = ExcelReportsCommon.instance.getEmailTemplate(emailTemplateFilename);
            // The email template is checked only while email is on; with email off, the else
            // branch resets its filename to reportEmailBody.ftl.
            if(emailTemplateFile == null || !emailTemplateFile.isFile()) {
                response.addContextualMessage("emailTemplateFilename", "excelreports.validate.templateDNE");
            }
            
            //Ensure the Email Model Script Compiles
            if(!StringUtils.isEmpty(emailModelScript)) {
                try {
                    CompiledScriptExecutor.compile(emailModelScript);
                } catch (ScriptException e) {
                    response.addContextualMessage("emailModelScript", "excelreports.validate.scriptError", e.getMessage());
                }
            }
            
            
        }else {
            //Set email template filename to default
            this.emailTemplateFilename = "reportEmailBody.ftl";
        }
        
        
    }
    
    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        // Base fields are read first, and the rest of this method only overrides values the JSON
        // actually holds.
        super.jsonRead(reader, jsonObject);
        
        // The user key is optional, but when present it must name an existing user, whose id
        // becomes the owner.
        if (jsonObject.containsKey("user")) {
            String username = jsonObject.getString("user");
            if (org.apache.commons.lang3.StringUtils.isBlank(username))
                throw new TranslatableJsonException("emport.error.missingValue", "user");

            User user = UserDao.getInstance().getUser(username);
            if (user == null)
                throw new TranslatableJsonException("emport.error.missingUser", username);
            userId = user.getId();
        }
        
        // A missing schedule key keeps the current values. scheduleCron is read only when schedule
        // is true, so false leaves the old cron in place until validate blanks it.
        JsonBoolean b = jsonObject.getJsonBoolean("schedule");
        if(b != null) {
            schedule = b.booleanValue();
            if(schedule)
                scheduleCron = jsonObject.getString("scheduleCron");
        }
        
        b = jsonObject.getJsonBoolean("email");
        if (b != null) {
            email = b.booleanValue();
            // zipData and recipients are imported only when email is true, and recipients must
            // then be present, even if only as an empty array.
            if (email) {
                b = jsonObject.getJsonBoolean("zipData");
                if (b != null)
                    zipData = b.booleanValue();

                JsonArray recipientsArray = jsonObject.getJsonArray("recipients");
                // Becomes false when an incoming entry equals one already in the list, and is
                // reset after each entry.
                boolean add = true;
                if (recipientsArray == null)
                    throw new TranslatableJsonException("emport.error.invalid", "recipients", "null", "valid users, email addresses or mailing lists");

                // Each entry is merged into the list. Suppose the list holds an entry equal to the
                // first JSON entry but not to the second: the first is read again into that
                // existing bean, and the second is appended, leaving two entries.
                for (JsonValue jv : recipientsArray) {
                    RecipientListEntryBean recipient = new RecipientListEntryBean();
                    reader.readInto(recipient, jv);

                    for (RecipientListEntryBean existing : recipients) {
                        if (existing.equals(recipient)) {
                            reader.readInto(existing, jv);
                            add = false;
                            break;
                        }
                    }

                    if (add)
                        recipients.add(recipient);
                    else
                        add = true; // reset for next loop
                }
            }
        }
        //TODO perform time series read?
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        super.jsonWrite(writer);
        // The owner is written as the username looked up from userId, which jsonRead maps back to
        // an id on import.
        writer.writeEntry("user", UserDao.getInstance().getUser(userId).getUsername());
        writer.writeEntry("schedule", schedule);
        // The cron is written only when scheduled, and recipients and zipData only when emailing,
        // matching what jsonRead reads.
        if(schedule)
            writer.writeEntry("scheduleCron", scheduleCron);
        writer.writeEntry("email", email);
        if (email) {
            writer.writeEntry("recipients", recipients);
            writer.writeEntry("zipData", zipData);
        }
    }

    @Override
    public String getTypeKey() {
        return "event.audit.excelreporttemplate";
    }
    
    /**
     * Only the version, time series, recipients and the two scripts go into the stream; no other
     * field is written by this method.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        //Don't write anything from version 1
        //Version 2 
        out.writeObject(timeSeries);
        out.writeObject(recipients);
        SerializationHelper.writeSafeUTF(out, postProcessingScript);
        SerializationHelper.writeSafeUTF(out, this.emailModelScript);
    }
    
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Version 1 streams hold only the two lists, so both scripts default to empty strings;
        // version 2 adds both scripts as nullable UTF strings. Both versions pass the recipient
        // list to cleanRecipientList after reading it, and any other version reads nothing more.
        int ver = in.readInt();
        if(ver == 1) {
            timeSeries = (List<ExcelReportTimeSeries>) in.readObject();
            recipients = (List<RecipientListEntryBean>) in.readObject();
            RecipientListEntryBean.cleanRecipientList(recipients);
            postProcessingScript = "";
            emailModelScript = "";
        }else if(ver == 2) {
            timeSeries = (List<ExcelReportTimeSeries>) in.readObject();
            recipients = (List<RecipientListEntryBean>) in.readObject();
            RecipientListEntryBean.cleanRecipientList(recipients);
            postProcessingScript = SerializationHelper.readSafeUTF(in);
            emailModelScript = SerializationHelper.readSafeUTF(in);
        }
    }
    
    @Override
    protected AbstractDao<ExcelReportTemplateVO> getDao() {
        // Supplies the template DAO singleton for this VO type.
        return ExcelReportTemplateDao.getInstance();
    }
    
    /**
     * Edit Permission Methods
     * @param user
     */
    public void ensureEditPermission(User user) {
        // Throws a PermissionException naming the user when hasEditPermission returns false.
        if(!hasEditPermission(user))
            throw new PermissionException(new TranslatableMessage("permission.exception.excelreports.editReportTemplate", user.getUsername()), user);
    }

    public boolean hasEditPermission(User user){
        Preconditions.checkNotNull(user);
        // Edit access goes to admins, to the owner, and to any user who holds editPermission; a
        // null user fails at once with the NullPointerException from Preconditions.
        return Permissions.hasAdminPermission(user) || userId == user.getId() || Permissions.hasPermission(user, editPermission);
    }
    
    /**
     * Is a user the owner?
     * @param user
     */
    public void ensureOwner(User user) {
        if(!isOwner(user))
            throw new PermissionException(new TranslatableMessage("permission.exception.excelreports.notReportTemplateOwner", user.getUsername()), user);
    }
    
    public boolean isOwner(User user) {
        Preconditions.checkNotNull(user);
        // Admins count as owners, so this is true for them even on templates they did not create.
        return Permissions.hasAdminPermission(user) || userId == user.getId();
    }
}
