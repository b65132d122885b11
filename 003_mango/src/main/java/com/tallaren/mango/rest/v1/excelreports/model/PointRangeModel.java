/*
 * Wraps a PointRange for JSON and maps its named range. The stored data point id is presented as
 * the point's XID, name and device name. Each of the three point getters does its own DAO lookup
 * by id, and the name and device name are read-only.
 */
package com.tallaren.mango.rest.v1.excelreports.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.tallaren.mango.excelreports.vo.PointRange;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

public class PointRangeModel extends AbstractRestModel<PointRange> {

	public PointRangeModel() {
		super(new PointRange());
	}

	public PointRangeModel(PointRange data) {
		super(data);
	}

	@JsonGetter("dataPointXid")
	public String getDataPointXid() {
		// A point that no longer exists gives the same placeholder text in all three getters
		// rather than null.
		DataPointVO vo = DataPointDao.getInstance().get(data.getDataPointId());
		if (vo == null) {
			return "unknown data point";
		}
		return vo.getXid();
	}

	@JsonSetter("dataPointXid")
	public void setDataPointXid(String xid) {
		// An XID that matches no point is ignored and leaves the existing point id unchanged.
		DataPointVO vo = DataPointDao.getInstance().getByXid(xid);
		if (vo != null) {
			data.setDataPointId(vo.getId());
		}
	}

	@JsonGetter("dataPointName")
	public String getDataPointName() {
		DataPointVO vo = DataPointDao.getInstance().get(data.getDataPointId());
		if (vo == null) {
			return "unknown data point";
		}
		return vo.getName();
	}

	@JsonGetter("dataPointDeviceName")
	public String getDataPointDeviceName() {
		DataPointVO vo = DataPointDao.getInstance().get(data.getDataPointId());
		if (vo == null) {
			return "unknown data point";
		}
		return vo.getDeviceName();
	}

	@JsonGetter("namedRange")
	public String getNamedRange() {
		return data.getNamedRange();
	}

	@JsonSetter("namedRange")
	public void setNamedRange(String namedRange) {
		data.setNamedRange(namedRange);
	}
}
