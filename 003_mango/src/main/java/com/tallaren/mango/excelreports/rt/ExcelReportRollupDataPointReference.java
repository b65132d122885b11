/*
 * Base for report ranges filled with rolled-up point values. It holds the time reference, rollup
 * type, optional rollup period, and the quantizer that each subclass creates. Point values arrive
 * through firstValue, data and lastValue, each passed to the quantizer, and lastValue also calls
 * done. Subclasses receive the finished statistics through their callback. Helpers derive the
 * rollup window from the time reference's series, align it to the rollup period when one is set,
 * and choose the bucket calculator for that window.
 */
package com.tallaren.mango.excelreports.rt;

import com.tallaren.mango.excelreports.vo.PointRange;
import com.tallaren.mango.quantize.AbstractPointValueTimeQuantizer;
import com.tallaren.mango.quantize.BucketCalculator;
import com.tallaren.mango.quantize.BucketsBucketCalculator;
import com.tallaren.mango.quantize.TimePeriodBucketCalculator;
import com.tallaren.mango.util.datetime.ExpandTimePeriodAdjuster;
import com.tallaren.mango.util.datetime.TruncateTimePeriodAdjuster;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.view.stats.StatisticsGenerator;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.RollupEnum;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriod;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriodType;

import java.io.IOException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Set;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

public abstract class ExcelReportRollupDataPointReference<T extends StatisticsGenerator> extends ExcelReportDataPointReference {

	protected ExcelReportTimeReference timeReference;
	protected RollupEnum rollup;
	protected TimePeriod rollupPeriod;
	/**
	 * Assigned by subclass constructors. The forwarding methods use it without a null check, so it
	 * must exist before any value arrives.
	 */
	protected AbstractPointValueTimeQuantizer<T> quantizer;

	public ExcelReportRollupDataPointReference(Workbook wb, DataPointVO point, AreaReference area, PointRange range, Set<? extends ExcelExpandableNamedRange> expandableRanges, ExcelReportTimeReference series, RollupEnum rollup, TimePeriod timePeriod) throws Exception {
		super(wb, point, area, range, expandableRanges);
		this.timeReference = series;
		this.rollup = rollup;
		this.rollupPeriod = timePeriod;
	}

	public void firstValue(IdPointValueTime value, int index, boolean bookend) throws IOException {
		quantizer.firstValue(value, index, bookend);
	}

	public void data(IdPointValueTime item, int index) throws IOException {
		quantizer.row(item, index);
	}

	public void lastValue(IdPointValueTime value, int index, boolean bookend) throws IOException {
		quantizer.lastValue(value, index, bookend);
		// done is called right after the last value, so lastValue belongs after every data call
		// for this point.
		quantizer.done();
	}

	/**
	 * Update the data series and named ranges to reflect the number of rows we have actually received.
	 */
	@Override
	public void finish() {
		super.finish();
	}

	protected BucketCalculator getBucketCalculator(ZonedDateTime startTime, ZonedDateTime endTime) {
		BucketCalculator bc;
		// With no rollup period, the whole window becomes a single bucket, giving one rolled-up
		// value for the series.
		if(rollupPeriod == null) {
			bc = new BucketsBucketCalculator(startTime, endTime, 1);
		}else {
			// With a period, buckets follow its type and count. For example, a period of 15
			// minutes gives consecutive 15-minute buckets across the aligned window.
			bc = new TimePeriodBucketCalculator(startTime, endTime, TimePeriodType.convertFrom(rollupPeriod.getType()), rollupPeriod.getPeriods());
		}
		return bc;
	}

	protected ZonedDateTime getStartTime() {
		// The series start is read in the time reference's zone, so period alignment follows that
		// zone's calendar rather than UTC.
		ZonedDateTime startTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(this.timeReference.getSeries().getStartTimestamp()), this.timeReference.timeZone);
		if(this.rollupPeriod != null) {
			// The start is truncated using the rollup period's type and count, so the first bucket
			// begins on an aligned boundary.
			TruncateTimePeriodAdjuster adj = new TruncateTimePeriodAdjuster(TimePeriodType.convertFrom(rollupPeriod.getType()), rollupPeriod.getPeriods());
			startTime = startTime.with(adj);
		}
		return startTime;
	}

	protected ZonedDateTime getEndTime() {
		// The finish timestamp is converted in the same zone as the start, so both ends of the
		// window agree.
		ZonedDateTime endTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(this.timeReference.getSeries().getFinishTimestamp()), this.timeReference.timeZone);
		if (this.rollupPeriod != null) {
			// The end is adjusted by the same period type and count, with the aligned start as
			// the reference, so the last bucket is a whole period.
			ExpandTimePeriodAdjuster adj = new ExpandTimePeriodAdjuster(getStartTime(), TimePeriodType.convertFrom(this.rollupPeriod.getType()), rollupPeriod.getPeriods());
			// getStartTime is recomputed here, so the end is always adjusted against the same
			// aligned start the buckets use.
			endTime = endTime.with(adj);
		}
		return endTime;
	}

	protected DataValue getStartValue() {
		PointValueDao pvd = Common.databaseProxy.newPointValueDao();
		// A value stored exactly at the series start is preferred. If there is none, the latest
		// value before the start is used.
		PointValueTime startPvt = pvd.getPointValueAt(this.point.getId(), this.timeReference.getSeries().getStartTimestamp());
		if (startPvt == null)
			startPvt = pvd.getPointValueBefore(this.point.getId(), this.timeReference.getSeries().getStartTimestamp());
		return PointValueTime.getValue(startPvt);
	}

}
