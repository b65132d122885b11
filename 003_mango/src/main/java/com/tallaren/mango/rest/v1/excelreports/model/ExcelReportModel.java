/*
 * Exposes a stored ExcelReportVO as JSON, mostly by passing calls straight through to the wrapped
 * VO. State, errorMessage, username, reportTemplateXid, filename, reportRunTimestamp,
 * reportRunDuration and recordCount have getters only, so a client cannot set them through this
 * model. The username and template XID are looked up through their DAOs on every read, which turns
 * stored ids into readable values. Time series are wrapped one by one in TimeSeriesModel.
 */
package com.tallaren.mango.rest.v1.excelreports.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries;
import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractVoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for serializing and deserializing ExcelReportVO objects
 *
 */
public class ExcelReportModel extends AbstractVoModel<ExcelReportVO> {

	public ExcelReportModel() {
		super(new ExcelReportVO());
	}

	public ExcelReportModel(ExcelReportVO vo) {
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

	@JsonGetter("state")
	public String getState() {
		// The numeric state held on the VO is turned into its string code through REPORT_STATES.
		// There is no setter, so state is only ever written out.
		return ExcelReportVO.REPORT_STATES.getCode(data.getState());
	}

	@JsonGetter("errorMessage")
	public String getErrorMessage() {
		return data.getErrorMessage();
	}

	@JsonGetter("username")
	public String getUsername() {
		// A user that no longer exists yields the placeholder text rather than null, so a missing
		// user still produces a string.
		User u = UserDao.getInstance().get(this.data.getUserId());
		if (u == null) {
			return "unknown user";
		}
		return u.getUsername();
	}

	@JsonGetter("readPermission")
	public String getReadPermission() {
		return this.data.getReadPermission();
	}

	@JsonSetter("readPermission")
	public void setReadPermission(String permission) {
		this.data.setReadPermission(permission);
	}

	@JsonGetter("reportTemplateXid")
	public String getTemplateXid() {
		// The stored template id is resolved to its XID on every read. A deleted template gives
		// the placeholder instead.
		ExcelReportTemplateVO vo = ExcelReportTemplateDao.getInstance().get(this.data.getReportTemplateId());
		if (vo == null) {
			return "template missing";
		}
		return vo.getXid();
	}

	@JsonGetter("filename")
	public String getFilename() {
		return this.data.getFilename();
	}

	@JsonGetter("reportRunTimestamp")
	public long getReportRunTimestamp() {
		return this.data.getReportRunTimestamp();
	}

	@JsonGetter("reportRunDuration")
	public long getReportRunDuration() {
		return this.data.getReportRunDuration();
	}

	@JsonGetter("recordCount")
	public int getRecordCount() {
		return this.data.getRecordCount();
	}

	@JsonGetter("preventPurge")
	public boolean isPreventPurge() {
		return this.data.isPreventPurge();
	}

	@JsonSetter("preventPurge")
	public void setPreventPurge(boolean prevent) {
		this.data.setPreventPurge(prevent);
	}

	@JsonGetter("timeSeries")
	public List<TimeSeriesModel> getTimeSeries() {
		// A null list on the VO is passed through as null rather than as an empty list.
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
		// New entries are appended to any list the VO already holds rather than replacing it. For
		// example, an existing list of 2 plus an input of 3 leaves 5 entries.
		if (this.data.getTimeSeries() == null) {
			this.data.setTimeSeries(new ArrayList<>());
		}

		for (TimeSeriesModel model : models) {
			this.data.getTimeSeries().add(model.getData());
		}
	}

	@Override
	public String getModelType() {
		return "EXCEL_REPORT";
	}
}
