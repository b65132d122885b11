/*
 * Presents an ExcelReportTemplateVO as a bean-style model. Plain settings such as permissions,
 * filenames, scheduling, email and scripts pass straight through to the wrapped object. Owner,
 * email recipients and time series are translated between stored ids and outward forms: usernames
 * map to user ids, recipient models convert to and from RecipientListEntryBean entries through
 * mailing-list XIDs and user lookups, and nested series are wrapped in TimeSeriesModel. The set of
 * all named ranges lives only on this model and is never copied into the wrapped template.
 */
package com.tallaren.mango.rest.v2.excelreports.model;

import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries;
import com.serotonin.m2m2.db.dao.MailingListDao;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.mailingList.EmailRecipient;
import com.serotonin.m2m2.vo.mailingList.MailingList;
import com.serotonin.m2m2.vo.mailingList.UserEntry;
import com.serotonin.m2m2.web.dwr.beans.RecipientListEntryBean;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractVoModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.email.EmailRecipientModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ExcelReportTemplateModel extends AbstractVoModel<ExcelReportTemplateVO> {

    /**
     * Held only by this model; nothing here reads it from or writes it to the wrapped template, so
     * it is lost when only the VO is kept.
     */
    private Set<String> allNamedRanges;

    public ExcelReportTemplateModel() {
        super(new ExcelReportTemplateVO());
    }

    public ExcelReportTemplateModel(ExcelReportTemplateVO vo) {
        super(vo);
    }

    @Override
    public int getId() {
        return data.getId();
    }

    @Override
    public void setId(int id) {
        data.setId(id);
    }

    public String getUsername() {
        // The owner is looked up by id on every call, and a missing user gives null.
        User u = UserDao.getInstance().get(data.getUserId());
        if (u == null) return null;
        return u.getUsername();
    }

    public void setUsername(String username) {
        // An unknown username leaves the stored user id unchanged rather than clearing it, so the
        // previous owner is kept silently.
        User u = UserDao.getInstance().getUser(username);
        if (u != null)
            data.setUserId(u.getId());
    }

    public String getReportReadPermission() {
        return data.getReportReadPermission();
    }

    public void setReportReadPermission(String permission) {
        data.setReportReadPermission(permission);
    }

    public String getEditPermission() {
        return data.getEditPermission();
    }

    public void setEditPermission(String permission) {
        data.setEditPermission(permission);
    }

    public String getFilename() {
        return data.getFilename();
    }

    public void setFilename(String filename) {
        data.setFilename(filename);
    }

    public boolean isPreventPurge() {
        return data.isPreventPurge();
    }

    public void setPreventPurge(boolean prevent) {
        data.setPreventPurge(prevent);
    }

    public boolean isSchedule() {
        return data.isSchedule();
    }

    public void setSchedule(boolean schedule) {
        data.setSchedule(schedule);
    }

    public String getScheduleCron() {
        return data.getScheduleCron();
    }

    public void setScheduleCron(String scheduleCron) {
        data.setScheduleCron(scheduleCron);
    }

    public boolean isEmail() {
        return data.isEmail();
    }

    public void setEmail(boolean email) {
        data.setEmail(email);
    }

    public List<EmailRecipientModel<?>> getRecipients() {
        // The stored recipient list is iterated directly, so it must be non-null.
        List<RecipientListEntryBean> recipients = data.getRecipients();
        List<EmailRecipientModel<?>> models = new ArrayList<>();
        for (RecipientListEntryBean recipient : recipients) {
            EmailRecipient r = recipient.createEmailRecipient();
            // A mailing-list recipient is replaced by the list loaded from the DAO by its
            // reference id before wrapping, so the model reflects the stored mailing list.
            if (r instanceof MailingList) {
                r = MailingListDao.getInstance().getMailingList(r.getReferenceId());
            }
            models.add(EmailRecipientModel.createModel(r));
        }
        return models;
    }

    public void setRecipients(List<EmailRecipientModel<?>> models) {

        // A fresh list is built and replaces the stored one at the end, unlike setTimeSeries,
        // which appends.
        List<RecipientListEntryBean> recipients = new ArrayList<>();
        MailingListDao mlDao = MailingListDao.getInstance();
        for (EmailRecipientModel<?> model : models) {

            EmailRecipient r = model.getData();
            RecipientListEntryBean bean = new RecipientListEntryBean();
            // The type is always copied, so a bean is added even when its reference cannot be
            // resolved.
            bean.setRecipientType(r.getRecipientType());

            switch (r.getRecipientType()) {
                case EmailRecipient.TYPE_MAILING_LIST:
                    // Mailing lists arrive identified by XID and are stored by database id; an
                    // unknown XID leaves the bean's reference id at its default.
                    MailingList list = mlDao.getMailingList(((MailingList) r).getXid());
                    if (list != null) {
                        bean.setReferenceId(list.getId());
                    }
                    break;
                case EmailRecipient.TYPE_USER:
                    // Users are resolved through getUser with the entry's user id, and only a
                    // found user sets the reference id.
                    User u = UserDao.getInstance().getUser(((UserEntry) r).getUserId());
                    if (u != null) {
                        bean.setReferenceId(u.getId());
                    }
                    break;
                case EmailRecipient.TYPE_ADDRESS:
                    // Plain addresses need no lookup and are copied as given; a type outside these
                    // three cases keeps only its recipient type.
                    bean.setReferenceAddress(r.getReferenceAddress());
                    break;
            }
            recipients.add(bean);
        }
        data.setRecipients(recipients);

    }

    public boolean isZipData() {
        return data.isZipData();
    }

    public void setZipData(boolean zipData) {
        data.setZipData(zipData);
    }

    public String getEmailTemplateFilename() {
        return data.getEmailTemplateFilename();
    }

    public void setEmailTemplateFilename(String filename) {
        data.setEmailTemplateFilename(filename);
    }

    public List<TimeSeriesModel> getTimeSeries() {
        // With no stored series list, an immutable empty list is returned, so the result must not
        // be modified.
        if (data.getTimeSeries() != null) {
            List<TimeSeriesModel> models = new ArrayList<>();
            for (ExcelReportTimeSeries series : data.getTimeSeries())
                models.add(new TimeSeriesModel(series));
            return models;
        } else {
            return Collections.emptyList();
        }
    }

    public void setTimeSeries(List<TimeSeriesModel> models) {
        // The list is created only when absent, and models are appended to existing series rather
        // than replacing them; models must be non-null.
        if (data.getTimeSeries() == null)
            data.setTimeSeries(new ArrayList<>());

        for (TimeSeriesModel model : models) {
            data.getTimeSeries().add(model.getData());
        }
    }

    public Set<String> getAllNamedRanges() {
        return allNamedRanges;
    }

    public void setAllNamedRanges(Set<String> allNamedRanges) {
        this.allNamedRanges = allNamedRanges;
    }

    public String getFileStoreName() {
        return data.getFileStoreName();
    }

    public void setFileStoreName(String fileStoreName) {
        data.setFileStoreName(fileStoreName);
    }

    public String getPostProcessingScript() {
        return data.getPostProcessingScript();
    }

    public void setPostProcessingScript(String postProcessingScript) {
        data.setPostProcessingScript(postProcessingScript);
    }

    public String getEmailModelScript() {
        return data.getEmailModelScript();
    }

    public void setEmailModelScript(String emailModelScript) {
        data.setEmailModelScript(emailModelScript);
    }

    @Override
    public String getModelType() {
        return "EXCEL_REPORT_TEMPLATE";
    }
}
