/*
 * Rolls up numeric point values into report cells. The constructor takes the series window,
 * aligned to the rollup period when one is set, and builds an analog-statistics quantizer over it,
 * with this object as the callback. For each bucket the quantizer produces, quantizedStatistics
 * records the bucket's start time in the time reference and advances by one. It then inserts the
 * statistic the rollup type selects.
 */
package com.tallaren.mango.excelreports.rt;

import com.tallaren.mango.excelreports.vo.PointRange;
import com.tallaren.mango.quantize.AnalogStatisticsQuantizer;
import com.tallaren.mango.quantize.BucketCalculator;
import com.tallaren.mango.quantize.StatisticsGeneratorQuantizerCallback;
import com.tallaren.mango.statistics.AnalogStatistics;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.RollupEnum;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriod;

import java.time.ZonedDateTime;
import java.util.Set;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

public class ExcelReportNumericRollupDataPointReference extends ExcelReportRollupDataPointReference<AnalogStatistics> implements StatisticsGeneratorQuantizerCallback<AnalogStatistics> {

	public ExcelReportNumericRollupDataPointReference(Workbook wb, DataPointVO point, AreaReference area,
			PointRange range, Set<? extends ExcelExpandableNamedRange> expandableRanges, ExcelReportTimeReference series,
			RollupEnum rollup, TimePeriod timePeriod) throws Exception {
		super(wb, point, area, range, expandableRanges, series, rollup, timePeriod);

		ZonedDateTime startTime = getStartTime();
		ZonedDateTime endTime = getEndTime();

		BucketCalculator bc = getBucketCalculator(startTime, endTime);

		this.quantizer = new AnalogStatisticsQuantizer(bc, this);
	}

	@Override
	public void quantizedStatistics(AnalogStatistics statisticsGenerator) {
		// A time reference is required here. Unlike the non-numeric path there is no null check,
		// so a missing one throws on the first bucket.
		timeReference.insert(statisticsGenerator.getPeriodStartTime());
		advance(1);
		switch(rollup) {
			case AVERAGE:
				insert(statisticsGenerator.getAverage());
				break;
			case DELTA:
				insert(statisticsGenerator.getDelta());
				break;
			case MINIMUM:
				insert(statisticsGenerator.getMinimumValue());
				break;
			case MAXIMUM:
				insert(statisticsGenerator.getMaximumValue());
				break;
			case ACCUMULATOR:
				// ACCUMULATOR uses the bucket's last value and falls back to the maximum when the
				// last value is null. For example, a null last value with a maximum of 42.0 writes
				// 42.0.
				Double accumulatorValue = statisticsGenerator.getLastValue();
				if (accumulatorValue == null)
					accumulatorValue = statisticsGenerator.getMaximumValue();
				insert(accumulatorValue);
				break;
			case SUM:
				insert(statisticsGenerator.getSum());
				break;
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
			case INTEGRAL:
				insert(statisticsGenerator.getIntegral());
				break;
			default:
				// Any rollup not listed above fails the report with an unchecked exception.
				throw new ShouldNeverHappenException("Unknown Rollup type" + rollup);
		}
	}

}
