/*
 * Rolls up non-numeric point values into report cells. The constructor builds a
 * value-change-counter quantizer over buckets that span the time series and passes this object as
 * the quantizer's callback. For each bucket the quantizer hands back, quantizedStatistics records
 * the bucket's start time when a time reference exists, advances by one, and inserts the value
 * picked by the rollup type.
 */
package com.tallaren.mango.excelreports.rt;

import com.tallaren.mango.excelreports.vo.PointRange;
import com.tallaren.mango.quantize.BucketCalculator;
import com.tallaren.mango.quantize.StatisticsGeneratorQuantizerCallback;
import com.tallaren.mango.quantize.ValueChangeCounterQuantizer;
import com.tallaren.mango.statistics.ValueChangeCounter;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.RollupEnum;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriod;

import java.time.ZonedDateTime;
import java.util.Set;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

public class ExcelReportNonNumericRollupDataPointReference extends ExcelReportRollupDataPointReference<ValueChangeCounter> implements StatisticsGeneratorQuantizerCallback<ValueChangeCounter> {

	public ExcelReportNonNumericRollupDataPointReference(Workbook wb, DataPointVO point, AreaReference area,
			PointRange range, Set<? extends ExcelExpandableNamedRange> expandableRanges, ExcelReportTimeReference series, RollupEnum rollup, TimePeriod timePeriod) throws Exception {
		super(wb, point, area, range, expandableRanges, series, rollup, timePeriod);

			ZonedDateTime startTime = getStartTime();
			ZonedDateTime endTime = getEndTime();

			BucketCalculator bc = getBucketCalculator(startTime, endTime);

			// An unsupported rollup is logged and replaced by FIRST, so the report still gets the
			// first value of each bucket instead of failing.
			if(!rollup.nonNumericSupport()) {
				LOG.warn("Invalid non-numeric rollup type: " + rollup);
				this.rollup = RollupEnum.FIRST;
			}

			// This object is registered as the callback that receives each finished
			// ValueChangeCounter.
			this.quantizer = new ValueChangeCounterQuantizer(bc, this);

	}

	@Override
	public void quantizedStatistics(ValueChangeCounter statisticsGenerator) {
		// The time reference is optional on this path; without one, only the values are written.
		if(timeReference != null)
			timeReference.insert(statisticsGenerator.getPeriodStartTime());
		// One step is advanced for each bucket before its value is inserted.
		advance(1);
		switch(rollup) {
			case START:
				insert(statisticsGenerator.getStartValue());
				break;
			case FIRST:
				insert(statisticsGenerator.getFirstValue());
				break;
			case LAST:
				insert(statisticsGenerator.getLastValue());
				break;
			case COUNT:
				insert(statisticsGenerator.getCount());
				break;
			default:
				// Any rollup outside START, FIRST, LAST and COUNT fails the report with an
				// unchecked exception.
				throw new ShouldNeverHappenException("Unsupported Non-numerical Rollup type: " + rollup);
		}
	}

}
