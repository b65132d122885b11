/*
 * Collects one data point's values over a start-to-finish window into a statistics accumulator
 * chosen by the point's data type, then writes the results into cells of the workbook's defined
 * names. Calls must run in order: open builds the accumulator, addValueTime feeds it, done closes
 * it, and finish(Workbook) writes; calling the others before open finds no accumulator. Several
 * point ranges can share one generator through addRange, and finish fills each of them from the
 * same results. Numeric results go through a bean model whose field names match cell-name
 * suffixes, while binary, multistate and alphanumeric results are written value by value.
 */
package com.tallaren.mango.excelreports.rt;

import com.tallaren.mango.excelreports.vo.PointRange;
import com.tallaren.mango.statistics.AnalogStatistics;
import com.tallaren.mango.statistics.StartsAndRuntime;
import com.tallaren.mango.statistics.StartsAndRuntimeList;
import com.tallaren.mango.statistics.ValueChangeCounter;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.view.stats.IValueTime;
import com.serotonin.m2m2.view.stats.StatisticsGenerator;
import com.serotonin.m2m2.vo.DataPointVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

/**
 * A statistics generator that writes its results into excel cells rather than returning values.
 *
 *
 */
public class ExcelStatisticsGenerator extends ExcelUtility{

    static final Log LOG = LogFactory.getLog(ExcelStatisticsGenerator.class);

    /**
     * Every point range that receives the results. The constructor seeds it with one and addRange
     * appends more, with no check for duplicates.
     */
    private List<PointRange> ranges = new ArrayList<PointRange>();
    private StatisticsGenerator statistics;
    /**
     * Passed to every name lookup, where AreaReference parses the defined name's formula against
     * this format's row and column limits.
     */
    private SpreadsheetVersion version;
    /**
     * Window bounds in epoch milliseconds, handed to whichever accumulator open builds.
     */
    private long start;
    private long finish;
    private DataPointVO point;

    public ExcelStatisticsGenerator(DataPointVO point, PointRange range, long start, long finish, SpreadsheetVersion version) {
        this.ranges.add(range);
        this.version = version;
        this.point = point;
        this.start = start;
        this.finish = finish;
    }

    /**
     * Open the generator
     * @param startPvt
     */
    public void open(IValueTime startPvt) {
        // The data type fixes the accumulator and so which branch finish takes. Binary and
        // multistate share the starts-and-runtime list, numeric uses analog statistics and
        // alphanumeric counts value changes. Any other type id throws before anything is
        // accumulated.
        switch (point.getPointLocator().getDataTypeId()) {
            case DataTypes.BINARY:
            case DataTypes.MULTISTATE:
                statistics = new StartsAndRuntimeList(start, finish, startPvt);
                break;
            case DataTypes.NUMERIC:
                statistics = new AnalogStatistics(start, finish, startPvt);
                break;
            case DataTypes.ALPHANUMERIC:
                statistics = new ValueChangeCounter(start, finish, startPvt);
                break;
            default:
                throw new ShouldNeverHappenException("Invalid Data Type: " + point.getPointLocator().getDataTypeId());
        }
    }

    /**
     * Add a value time entry
     * @param vt
     */
    public void addValueTime(IValueTime vt) {
        // Must follow open; each entry goes straight to the accumulator.
        statistics.addValueTime(vt);
    }

    /**
     * Call when finished
     */
    public void done() {
        // Tells the accumulator that input has ended. finish reads its totals, so call this first.
        statistics.done();
    }

    /**
     * Complete the generator and write the results into the workbook
     * @param wb
     */
    public void finish(Workbook wb) {

        // Each branch writes nothing when the accumulator saw zero values, which leaves the
        // template cells as they were. If open was never called, no instanceof test matches and
        // nothing is written.
        if (statistics instanceof AnalogStatistics) {
            AnalogStatistics stats = (AnalogStatistics)statistics;

            if (stats.getCount() > 0) {
                // The model turns millisecond times into Date objects, so setCellValue stores them
                // as dates rather than as plain numbers.
                AnalogStatisticsModel model = new AnalogStatisticsModel(stats);

                //Here we loop through the point ranges for this stats object and fill in the results
                for (PointRange range : ranges) {
                    // A range name with a dot is cut at its first dot to get the prefix for the
                    // cell names. For example, pump1.average gives pump1, and the model then fills
                    // pump1.minimumValue, pump1.average and the other suffixed names that exist.
                    // Names missing from the workbook are skipped.
                    if(range.getNamedRange().contains(".")){
                        autoFillCellUsingAllBeanProperties(model, wb, range.getNamedRange().split("\\.")[0],version);
                    }else{
                        autoFillCellUsingAllBeanProperties(model, wb, range.getNamedRange(),version);
                    }
                }
            }
        }else if (statistics instanceof StartsAndRuntimeList) {
            StartsAndRuntimeList stats = (StartsAndRuntimeList)statistics;

            if (stats.getCount() > 0) {
                fillStartsAndRuntimesStatisticsCells(stats, wb);
            }

        }else if(statistics instanceof ValueChangeCounter) {
            ValueChangeCounter stats = (ValueChangeCounter)statistics;

            if (stats.getCount() > 0) {
                fillValueChangeCounterCells(stats, wb);
            }
        }
    }


    /**
     * Suffixes that a template may define under a point range for binary and multistate points.
     * They are the same strings used as suffixes in fillStartsAndRuntimesStatisticsCells.
     */
    public static final String[] availableStartsAndRuntimeListFills = new String[] {
            "firstValue", "firstTime",
            "lastValue", "lastTime",
            "count",
            "starts",
            "startsAndRuntimeValue",
            "runtime",
            "proportion" };

    /**
     * Writes the single-cell summaries first, then lists one entry per recorded value into up to
     * four expandable ranges. Each point range is handled on its own: a lookup failure in one
     * range's list cells is logged, and the loop moves on to the next range.
     */
    private void fillStartsAndRuntimesStatisticsCells(StartsAndRuntimeList statistics, Workbook wb) {
        //Here we loop through the point ranges for this stats object and fill in the results

        //For Each SAR Value
        // Move Down 1 Row on each named range
        // Fill in the value

        //TODO Modify range by end of results?  Or leave blank for their usage?
        for(PointRange range : ranges) {
            //Simple fills
            autoFillCellUsingValue(statistics.getFirstValue().getObjectValue(), wb, range.getNamedRange(), "firstValue", version);
            // Times are epoch milliseconds, wrapped in Date so the cell is written as a date.
            autoFillCellUsingValue(new Date(statistics.getFirstTime()), wb, range.getNamedRange(), "firstTime", version);
            autoFillCellUsingValue(statistics.getLastValue().getObjectValue(), wb, range.getNamedRange(), "lastValue", version);
            autoFillCellUsingValue(new Date(statistics.getLastTime()), wb, range.getNamedRange(), "lastTime", version);
            autoFillCellUsingValue(statistics.getCount(), wb, range.getNamedRange(), "count", version);

            //Fill the starts and runtime value    //TODO Time Zone handling!!!

            //Get all cell references, time series
            try {
                // Each of the four lists is optional. getAreaReference returns null when the
                // template has no such name, and that list is then skipped. It throws instead when
                // the name exists but is a single cell, a two-dimensional block, deleted,
                // non-contiguous or a function, and that ends this range's list output before any
                // entry is written.
                ExcelExpandableNamedRange startsRange = null;
                String startsName = range.getNamedRange() + ".starts";
                AreaReference startsArea = ExcelUtility.getAreaReference(startsName, wb, version);
                if(startsArea != null) {
                    startsRange = new ExcelExpandableNamedRange(wb, startsArea, wb.getName(startsName));
                }
                ExcelExpandableNamedRange valueRange = null;
                String valueName = range.getNamedRange() + ".startsAndRuntimeValue";
                AreaReference valueArea = ExcelUtility.getAreaReference(valueName, wb, version);
                if(valueArea != null) {
                    valueRange = new ExcelExpandableNamedRange(wb, valueArea, wb.getName(valueName));
                }
                ExcelExpandableNamedRange runtimeRange = null;
                String runtimeName = range.getNamedRange() + ".runtime";
                AreaReference runtimeArea = ExcelUtility.getAreaReference(runtimeName, wb, version);
                if(runtimeArea != null) {
                    runtimeRange = new ExcelExpandableNamedRange(wb, runtimeArea, wb.getName(runtimeName));
                }
                ExcelExpandableNamedRange proportionRange = null;
                String proportionName = range.getNamedRange() + ".proportion";
                AreaReference proportionArea = ExcelUtility.getAreaReference(proportionName, wb, version);
                if(proportionArea != null) {
                    proportionRange = new ExcelExpandableNamedRange(wb, proportionArea, wb.getName(proportionName));
                }


                // Entries are written in the order getData returns them, and the four lists
                // advance together, so position n of every list describes the same value. Example:
                // three recorded states fill three consecutive cells in each list that exists.
                for(StartsAndRuntime srt : statistics.getData()) {
                    if(startsRange != null) {
                        startsRange.setCurrentCellValue(srt.getStarts());
                        startsRange.expand(1); //Move down the area by 1
                    }
                    if(valueRange != null) {
                        valueRange.setCurrentCellValue(srt.getValue());
                        valueRange.expand(1); //Move down the area by 1
                    }
                    if(runtimeRange != null) {
                        runtimeRange.setCurrentCellValue(srt.getRuntime());
                        runtimeRange.expand(1); //Move down the area by 1
                    }
                    if(proportionRange != null) {
                        proportionRange.setCurrentCellValue(srt.getProportion());
                        proportionRange.expand(1); //Move down the area by 1
                    }
                }

                //Finish off the remaining cells of each range
                if(startsRange != null)
                    startsRange.finish();
                if(valueRange != null)
                    valueRange.finish();
                if(runtimeRange != null)
                    runtimeRange.finish();
                if(proportionRange != null)
                    proportionRange.finish();
            }catch(Exception e) {
                // The stack trace is logged here, unlike the single-cell fills, whose failures log
                // only the message.
                LOG.error(e.getMessage(), e);
            }
        }


    }

    /**
     * Suffixes filled for alphanumeric points, matching the names that fillValueChangeCounterCells
     * writes.
     */
    public static final String[] availableValueChangeCounterFills = new String[] {
            "firstValue", "firstTime",
            "lastValue", "lastTime",
            "count",
            "changes"};

    /**
     * Only single-cell fills happen here. Each suffix is looked up under every point range, and a
     * missing name simply means nothing is written for it.
     */
    private void fillValueChangeCounterCells(ValueChangeCounter statistics, Workbook wb) {
        for(PointRange range : ranges){
            autoFillCellUsingValue(statistics.getFirstValue().getObjectValue(), wb, range.getNamedRange(), "firstValue", version);
            autoFillCellUsingValue(new Date(statistics.getFirstTime()), wb, range.getNamedRange(), "firstTime", version);
            autoFillCellUsingValue(statistics.getLastValue().getObjectValue(), wb, range.getNamedRange(), "lastValue", version);
            autoFillCellUsingValue(new Date(statistics.getLastTime()), wb, range.getNamedRange(), "lastTime", version);
            autoFillCellUsingValue(statistics.getCount(), wb, range.getNamedRange(), "count", version);
            autoFillCellUsingValue(statistics.getChanges(), wb, range.getNamedRange(), "changes", version);
        }
    }

    /**
     * These strings match the field names of AnalogStatisticsModel. The numeric path finds its
     * cells from the model's declared fields, not from this list.
     */
    public static final String[] availableNumericStatisticFills = new String[] {
            "minimumValue", "minimumTime",
            "maximumValue", "maximumTime",
            "average",
            "integral",
            "sum",
            "firstValue", "firstTime",
            "lastValue", "lastTime",
            "count",
            "delta",
            "hasData"};

    /**
     * Bean snapshot of analog statistics whose getters PropertyUtils reads by field name. The
     * Double and Date fields stay null only when the statistics held no values.
     */
    public class AnalogStatisticsModel{

        private Double minimumValue;
        private Date minimumTime;
        private Double maximumValue;
        private Date maximumTime;
        private Double average;
        private Double integral;
        private double sum;
        private Double firstValue;
        private Date firstTime;
        private Double lastValue;
        private Date lastTime;
        private int count;
        private double delta;
        private boolean hasData;
        /**
         * @param stats
         */
        public AnalogStatisticsModel(AnalogStatistics stats) {
            // With zero values only hasData is set, and the other object fields stay null while
            // the primitives stay zero. finish builds a model only when the count is positive, so
            // there hasData is always true.
            if(stats.getCount() == 0){
                this.hasData = false;
            }else{
                this.hasData = true;
                this.minimumValue = stats.getMinimumValue();
                this.minimumTime = new Date(stats.getMinimumTime());
                this.maximumValue = stats.getMaximumValue();
                this.maximumTime = new Date(stats.getMaximumTime());
                this.average = stats.getAverage();
                this.integral = stats.getIntegral();
                this.sum = stats.getSum();
                this.firstValue = stats.getFirstValue();
                this.firstTime = new Date(stats.getFirstTime());
                this.lastValue = stats.getLastValue();
                this.lastTime = new Date(stats.getLastTime());
                this.count = stats.getCount();
                this.delta = stats.getDelta();
            }

        }
        /**
         * @return the minimumValue
         */
        public Double getMinimumValue() {
            return minimumValue;
        }
        /**
         * @param minimumValue the minimumValue to set
         */
        public void setMinimumValue(Double minimumValue) {
            this.minimumValue = minimumValue;
        }
        /**
         * @return the minimumTime
         */
        public Date getMinimumTime() {
            return minimumTime;
        }
        /**
         * @param minimumTime the minimumTime to set
         */
        public void setMinimumTime(Date minimumTime) {
            this.minimumTime = minimumTime;
        }
        /**
         * @return the maximumValue
         */
        public Double getMaximumValue() {
            return maximumValue;
        }
        /**
         * @param maximumValue the maximumValue to set
         */
        public void setMaximumValue(Double maximumValue) {
            this.maximumValue = maximumValue;
        }
        /**
         * @return the maximumTime
         */
        public Date getMaximumTime() {
            return maximumTime;
        }
        /**
         * @param maximumTime the maximumTime to set
         */
        public void setMaximumTime(Date maximumTime) {
            this.maximumTime = maximumTime;
        }
        /**
         * @return the average
         */
        public Double getAverage() {
            return average;
        }
        /**
         * @param average the average to set
         */
        public void setAverage(Double average) {
            this.average = average;
        }
        /**
         * @return the integral
         */
        public Double getIntegral() {
            return integral;
        }
        /**
         * @param integral the integral to set
         */
        public void setIntegral(Double integral) {
            this.integral = integral;
        }
        /**
         * @return the sum
         */
        public double getSum() {
            return sum;
        }
        /**
         * @param sum the sum to set
         */
        public void setSum(double sum) {
            this.sum = sum;
        }
        /**
         * @return the firstValue
         */
        public Double getFirstValue() {
            return firstValue;
        }
        /**
         * @param firstValue the firstValue to set
         */
        public void setFirstValue(Double firstValue) {
            this.firstValue = firstValue;
        }
        /**
         * @return the firstTime
         */
        public Date getFirstTime() {
            return firstTime;
        }
        /**
         * @param firstTime the firstTime to set
         */
        public void setFirstTime(Date firstTime) {
            this.firstTime = firstTime;
        }
        /**
         * @return the lastValue
         */
        public Double getLastValue() {
            return lastValue;
        }
        /**
         * @param lastValue the lastValue to set
         */
        public void setLastValue(Double lastValue) {
            this.lastValue = lastValue;
        }
        /**
         * @return the lastTime
         */
        public Date getLastTime() {
            return lastTime;
        }
        /**
         * @param lastTime the lastTime to set
         */
        public void setLastTime(Date lastTime) {
            this.lastTime = lastTime;
        }
        /**
         * @return the count
         */
        public int getCount() {
            return count;
        }
        /**
         * @param count the count to set
         */
        public void setCount(int count) {
            this.count = count;
        }
        /**
         * @return the delta
         */
        public double getDelta() {
            return delta;
        }
        /**
         * @param delta the delta to set
         */
        public void setDelta(double delta) {
            this.delta = delta;
        }
        /**
         * @return the hasData
         */
        public boolean isHasData() {
            return hasData;
        }
        /**
         * @param hasData the hasData to set
         */
        public void setHasData(boolean hasData) {
            this.hasData = hasData;
        }
    }



    /**
     * @param range
     */
    public void addRange(PointRange range) {
        // Adds another destination for the same results. Call it before finish, because finish
        // writes only to the ranges present at that time. A range added twice is filled twice.
        ranges.add(range);
    }

}
