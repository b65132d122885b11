/*
 * Presents a stored ExcelReportVO as a bean-style model. Most properties pass straight through to
 * the wrapped object, while internal values are turned into outward ones: the state id into a
 * code, the user id into a username, the template id into its XID, and a zero run timestamp into
 * null. Nested time series are wrapped one by one in TimeSeriesModel on read and unwrapped on
 * write. Several getters query a DAO on every call, so reading all properties costs several
 * lookups.
 */
package com.tallaren.mango.rest.v2.excelreports.model;

import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries;
import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractVoModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ExcelReportModel extends AbstractVoModel<ExcelReportVO> {

    public ExcelReportModel() {
        super(new ExcelReportVO());
    }

    public ExcelReportModel(ExcelReportVO vo) {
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

    public String getState() {
        // The stored state is an int that REPORT_STATES maps to its code string.
        return ExcelReportVO.REPORT_STATES.getCode(data.getState());
    }

    public String getErrorMessage() {
        return data.getErrorMessage();
    }

    public String getUsername() {
        // The owning user is looked up by id on each call, and an id with no user yields null.
        User u = UserDao.getInstance().get(data.getUserId());
        if (u == null) return null;
        return u.getUsername();
    }

    public String getReadPermission() {
        return data.getReadPermission();
    }

    public void setReadPermission(String permission) {
        data.setReadPermission(permission);
    }

    public String getTemplateXid() {
        // The same lookup pattern applies to the template: a template id with no match gives null
        // rather than an exception.
        ExcelReportTemplateVO vo = ExcelReportTemplateDao.getInstance().get(data.getReportTemplateId());
        if (vo == null) return null;
        return vo.getXid();
    }

    public String getFilename() {
        return data.getFilename();
    }

    public Date getReportRunTimestamp() {
        // A run timestamp of 0 means no recorded run, so null is returned instead of a Date at the
        // epoch.
        if (data.getReportRunTimestamp() == 0) return null;
        return new Date(data.getReportRunTimestamp());
    }

    public long getReportRunDuration() {
        return data.getReportRunDuration();
    }

    public int getRecordCount() {
        return data.getRecordCount();
    }

    public boolean isPreventPurge() {
        return data.isPreventPurge();
    }

    public void setPreventPurge(boolean prevent) {
        data.setPreventPurge(prevent);
    }

    public List<TimeSeriesModel> getTimeSeries() {
        // With no stored series list, an immutable empty list is returned, so callers must not add
        // to the result.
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
        // The list is created only when absent, and incoming series are then appended to any
        // already stored rather than replacing them; models must be non-null.
        if (data.getTimeSeries() == null)
            data.setTimeSeries(new ArrayList<>());

        for (TimeSeriesModel model : models) {
            data.getTimeSeries().add(model.getData());
        }
    }

    @Override
    public String getModelType() {
        return "EXCEL_REPORT";
    }
}
