/*
 * Exposes an ExcelReportTimeSeries as a bean-style model by translating stored ints into outward
 * forms. Date-range, relative-date and period types become codes through their lookup tables, the
 * rollup id becomes a RollupEnum, two rollup fields become one TimePeriod, and epoch-millisecond
 * timestamps become Dates. Point and event ranges are wrapped into PointRangeModel and
 * EventRangeModel on read and unwrapped on write.
 */
package com.tallaren.mango.rest.v2.excelreports.model;

import com.tallaren.mango.excelreports.vo.EventRange;
import com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries;
import com.tallaren.mango.excelreports.vo.PointRange;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.RollupEnum;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriod;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriodType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TimeSeriesModel extends AbstractRestModel<ExcelReportTimeSeries> {

    public TimeSeriesModel() {
        super(new ExcelReportTimeSeries());
    }

    public TimeSeriesModel(ExcelReportTimeSeries data) {
        super(data);
    }

    public String getName() {
        return data.getName();
    }

    public void setName(String name) {
        data.setName(name);
    }

    public String getDateRangeType() {
        return ExcelReportTimeSeries.DATE_RANGE_TYPES.getCode(data.getDateRangeType());
    }

    public void setDateRangeType(String typeCode) {
        // The code is turned back into an id by the same table used for reading, so get and set
        // round-trip through DATE_RANGE_TYPES.
        data.setDateRangeType(ExcelReportTimeSeries.DATE_RANGE_TYPES.getId(typeCode));
    }

    public String getRelativeDateType() {
        return ExcelReportTimeSeries.DATE_RELATIVE_TYPES.getCode(data.getRelativeDateType());
    }

    public void setRelativeDateType(String typeCode) {
        data.setRelativeDateType(ExcelReportTimeSeries.DATE_RELATIVE_TYPES.getId(typeCode));
    }

    public Date getStartTimestamp() {
        // 0 stands for no timestamp: setStartTimestamp(null) stores 0, and this getter then
        // returns null rather than a Date at the epoch.
        if (data.getStartTimestamp() == 0) return null;
        return new Date(data.getStartTimestamp());
    }

    public void setStartTimestamp(Date timestamp) {
        // A null Date clears the time to 0; otherwise its millisecond value is stored.
        data.setStartTimestamp(timestamp == null ? 0 : timestamp.getTime());
    }

    public Date getFinishTimestamp() {
        if (data.getFinishTimestamp() == 0) return null;
        return new Date(data.getFinishTimestamp());
    }

    public void setFinishTimestamp(Date timestamp) {
        data.setFinishTimestamp(timestamp == null ? 0 : timestamp.getTime());
    }

    public RollupEnum getRollup() {
        return RollupEnum.convertTo(data.getRollup());
    }

    public void setRollup(RollupEnum rollup) {
        // The rollup must be non-null, since its id is read directly.
        data.setRollup(rollup.getId());
    }

    public TimePeriod getRollupPeriodType() {
        // The stored count and type id are combined into one TimePeriod; a stored count of 15 with
        // type id t becomes TimePeriod(15, TimePeriodType.convertTo(t)), and the setter splits it
        // back into those two fields.
        return new TimePeriod(data.getRollupPeriods(), TimePeriodType.convertTo(data.getRollupPeriodType()));
    }

    public void setRollupPeriodType(TimePeriod rollupPeriodType) {
        // The period must be non-null, and its count and converted type are written as separate
        // fields.
        data.setRollupPeriods(rollupPeriodType.getPeriods());
        data.setRollupPeriodType(TimePeriodType.convertFrom(rollupPeriodType.getType()));
    }

    public int getPeriodCount() {
        return data.getPeriodCount();
    }

    public void setPeriodCount(int count) {
        data.setPeriodCount(count);
    }

    public String getPeriodType() {
        // The period type uses the shared Common.TIME_PERIOD_CODES table rather than a table on
        // ExcelReportTimeSeries.
        return Common.TIME_PERIOD_CODES.getCode(data.getPeriodType());
    }

    public void setPeriodType(String typeCode) {
        data.setPeriodType(Common.TIME_PERIOD_CODES.getId(typeCode));
    }

    public String getNamedRange() {
        return data.getNamedRange();
    }

    public void setNamedRange(String namedRange) {
        data.setNamedRange(namedRange);
    }

    public List<PointRangeModel> getPoints() {
        if (data.getPoints() != null) {
            List<PointRangeModel> models = new ArrayList<>();
            for (PointRange point : data.getPoints())
                models.add(new PointRangeModel(point));
            return models;
        } else {
            // Unlike getEvents, an absent points list gives null here rather than an empty list.
            return null;
        }
    }

    public void setPoints(List<PointRangeModel> models) {
        if (data.getPoints() == null)
            data.setPoints(new ArrayList<>());

        // A null models list is tolerated and leaves the points list created but unchanged;
        // otherwise models are appended to the existing points.
        if (models != null)
            for (PointRangeModel model : models) {
                data.getPoints().add(model.getData());
            }
    }

    public List<EventRangeModel> getEvents() {
        if (data.getEvents() != null) {
            List<EventRangeModel> models = new ArrayList<>();
            for (EventRange event : data.getEvents())
                models.add(new EventRangeModel(event));
            return models;
        } else {
            // With no stored events, an immutable empty list is returned.
            return Collections.emptyList();
        }
    }

    public void setEvents(List<EventRangeModel> models) {
        // Events are appended to any already stored, and unlike setPoints, a null list of models
        // is not allowed.
        if (data.getEvents() == null)
            data.setEvents(new ArrayList<>());

        for (EventRangeModel model : models) {
            data.getEvents().add(model.getData());
        }
    }
}
