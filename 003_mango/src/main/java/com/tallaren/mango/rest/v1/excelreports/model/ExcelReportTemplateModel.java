/*
 * Maps an ExcelReportTemplateVO to and from JSON, covering ownership, permissions, scheduling,
 * email delivery, time series and scripts. Most properties pass straight through to the wrapped
 * VO, but some ids are translated to readable keys. The owner's id becomes a username. Email
 * recipients are converted between stored RecipientListEntryBean entries and EmailRecipientModel
 * objects, with mailing lists and users resolved through their DAOs. The allNamedRanges set lives
 * only on the model, not on the VO, so it is read and written separately from the wrapped data.
 */
package com.tallaren.mango.rest.v1.excelreports.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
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
import java.util.List;
import java.util.Set;

/**
 * Model for serializing and deserializing ExcelReportTemplateVOs
 *
 */
public class ExcelReportTemplateModel extends AbstractVoModel<ExcelReportTemplateVO> {
	/**
	 * This field is not part of the wrapped VO. Whatever fills it must do so on the model, and its
	 * value is not carried along when only getData() is kept.
	 */
	@JsonProperty
	private Set<String> allNamedRanges;

	public ExcelReportTemplateModel() {
		super(new ExcelReportTemplateVO());
	}

	public ExcelReportTemplateModel(ExcelReportTemplateVO vo) {
		super(vo);
	}

	@JsonGetter("id")
	public int getId() {
		return this.data.getId();
	}

	@JsonSetter("id")
	public void setId(int id) {
		this.data.setId(id);
	}

	@JsonGetter("username")
	public String getUsername() {
		// A missing owner gives the placeholder text instead of null.
		User u = UserDao.getInstance().get(this.data.getUserId());
		if (u == null) {
			return "unknown user";
		}
		return u.getUsername();
	}

	@JsonSetter("username")
	public void setUsername(String username) {
		// An unknown username is ignored and leaves the VO's existing user id unchanged, so a bad
		// name does not clear the owner.
		User u = UserDao.getInstance().getUser(username);
		if (u != null) {
			this.data.setUserId(u.getId());
		}
	}

	@JsonGetter("reportReadPermission")
	public String getReportReadPermission() {
		return this.data.getReportReadPermission();
	}

	@JsonSetter("reportReadPermission")
	public void setReportReadPermission(String permission) {
		this.data.setReportReadPermission(permission);
	}

	@JsonGetter("editPermission")
	public String getEditPermission() {
		return this.data.getEditPermission();
	}

	@JsonSetter("editPermission")
	public void setEditPermission(String permission) {
		this.data.setEditPermission(permission);
	}

	@JsonGetter("filename")
	public String getFilename() {
		return this.data.getFilename();
	}

	@JsonSetter("filename")
	public void setFilename(String filename) {
		this.data.setFilename(filename);
	}

	@JsonGetter("preventPurge")
	public boolean isPreventPurge() {
		return this.data.isPreventPurge();
	}

	@JsonSetter("preventPurge")
	public void setPreventPurge(boolean prevent) {
		this.data.setPreventPurge(prevent);
	}

	@JsonGetter("schedule")
	public boolean isSchedule() {
		return this.data.isSchedule();
	}

	@JsonSetter("schedule")
	public void setSchedule(boolean schedule) {
		this.data.setSchedule(schedule);
	}

	@JsonGetter("scheduleCron")
	public String getScheduleCron() {
		return this.data.getScheduleCron();
	}

	@JsonSetter("scheduleCron")
	public void setScheduleCron(String scheduleCron) {
		this.data.setScheduleCron(scheduleCron);
	}

	@JsonGetter("email")
	public boolean isEmail() {
		return this.data.isEmail();
	}

	@JsonSetter("email")
	public void setEmail(boolean email) {
		this.data.setEmail(email);
	}

	@JsonGetter("recipients")
	public List<EmailRecipientModel<?>> getRecipients() {
		// Each stored entry is rebuilt into an EmailRecipient by the bean itself before it is
		// wrapped in a model.
		List<RecipientListEntryBean> recipients = this.data.getRecipients();

		List<EmailRecipientModel<?>> models = new ArrayList<>();
		for (RecipientListEntryBean recipient : recipients) {
			EmailRecipient r = recipient.createEmailRecipient();
			// For mailing lists, the recipient is replaced by the list loaded from the DAO by its
			// reference id. The model is therefore built from the stored list rather than from the
			// bean's own result.
			if (r instanceof MailingList) {
				r = MailingListDao.getInstance().getMailingList(r.getReferenceId());
			}
			models.add(EmailRecipientModel.createModel(r));
		}
		return models;
	}

	@JsonSetter("recipients")
	public void setRecipients(List<EmailRecipientModel<?>> models) {
		// Unlike setTimeSeries, this builds a fresh list and replaces the VO's recipients
		// entirely.
		List<RecipientListEntryBean> recipients = new ArrayList<>();
		MailingListDao mlDao = MailingListDao.getInstance();
		for (EmailRecipientModel<?> model : models) {
			EmailRecipient r = model.getData();
			RecipientListEntryBean bean = new RecipientListEntryBean();
			bean.setRecipientType(r.getRecipientType());
			// Each model is stored by reference: a mailing list by the id found for its XID, a
			// user by the id of the user found, and an address by its address text. When a lookup
			// finds nothing, the bean is still added with its type set but no reference id. A type
			// that matches none of the cases is added the same way.
			switch (r.getRecipientType()) {
				case EmailRecipient.TYPE_MAILING_LIST:
					MailingList list = mlDao.getMailingList(((MailingList) r).getXid());
					if (list != null) {
						bean.setReferenceId(list.getId());
					}
					break;
				case EmailRecipient.TYPE_USER:
					// The UserEntry's user id is checked against the user table, and the id of the
					// loaded user is what gets stored.
					User u = UserDao.getInstance().getUser(((UserEntry) r).getUserId());
					if (u != null) {
						bean.setReferenceId(u.getId());
					}
					break;
				case EmailRecipient.TYPE_ADDRESS:
					bean.setReferenceAddress(r.getReferenceAddress());
					break;
			}
			recipients.add(bean);
		}

		this.data.setRecipients(recipients);
	}

	@JsonGetter("zipData")
	public boolean isZipData() {
		return this.data.isZipData();
	}
	
	@JsonSetter("zipData")
	public void setZipData(boolean zipData) {
		this.data.setZipData(zipData);
	}
	
	@JsonGetter("emailTemplateFilename")
	public String getEmailTemplateFilename() {
		return this.data.getEmailTemplateFilename();
	}
	
	@JsonSetter("emailTemplateFilename")
	public void setEmailTemplateFilename(String filename) {
		this.data.setEmailTemplateFilename(filename);
	}

	@JsonGetter("timeSeries")
	public List<TimeSeriesModel> getTimeSeries() {
		if (this.data.getTimeSeries() != null) {
			List<TimeSeriesModel> models = new ArrayList<>();
			for (ExcelReportTimeSeries series : this.data.getTimeSeries()) {
				models.add(new TimeSeriesModel(series));
			}
			return models;
		}
		return null;
	}

	@JsonSetter("timeSeries")
	public void setTimeSeries(List<TimeSeriesModel> models) {
		// Entries are appended to any existing list rather than replacing it, the same as in
		// ExcelReportModel.
		if (this.data.getTimeSeries() == null) {
			this.data.setTimeSeries(new ArrayList<>());
		}

		for (TimeSeriesModel model : models) {
			this.data.getTimeSeries().add(model.getData());
		}
	}

	@JsonGetter("postProcessingScript")
	public String getPostProcessingScript() {
		return this.data.getPostProcessingScript();
	}

	@JsonSetter("postProcessingScript")
	public void setPostProcessingScript(String postProcessingScript) {
		this.data.setPostProcessingScript(postProcessingScript);
	}

	@JsonGetter("emailModelScript")
	public String getEmailModelScript() {
		return this.data.getEmailModelScript();
	}

	@JsonSetter("emailModelScript")
	public void setEmailModelScript(String emailModelScript) {
		this.data.setEmailModelScript(emailModelScript);
	}

	public Set<String> getAllNamedRanges() {
		return allNamedRanges;
	}

	public void setAllNamedRanges(Set<String> allNamedRanges) {
		this.allNamedRanges = allNamedRanges;
	}

	/**
	 * Passes through to the VO like the annotated properties, but carries no Jackson annotation of
	 * its own.
	 */
	public String getFileStoreName() {
		return data.getFileStoreName();
	}

	public void setFileStoreName(String fileStoreName) {
		this.data.setFileStoreName(fileStoreName);
	}

	@Override
	public String getModelType() {
		return "EXCEL_REPORT_TEMPLATE";
	}
}
