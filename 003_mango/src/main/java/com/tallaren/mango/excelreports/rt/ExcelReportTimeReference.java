/*
 * Writes the timestamps of a time series into consecutive cells of the series' named range. The
 * constructor looks up that name in the workbook for the parent reference. Each accepted insert
 * advances one cell and stores the time there, using the range's style.
 */
package com.tallaren.mango.excelreports.rt;

import com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries;

import java.time.ZoneId;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

public class ExcelReportTimeReference extends ExcelReportReference {

    protected ExcelReportTimeSeries series;
    protected long currentTime = Long.MIN_VALUE;
    protected final ZoneId timeZone;

    public ExcelReportTimeReference(Workbook wb, AreaReference timeRange, ExcelReportTimeSeries series, Set<? extends ExcelExpandableNamedRange> expandableRanges, ZoneId timeZone) {
        super(wb, timeRange, wb.getName(series.getNamedRange()), expandableRanges);
        this.timeZone = timeZone;
        this.series = series;
    }


    /**
     * Insert a Time value into the excel report
     * @param time
     */
    public void insert(long time) {

        // Only times strictly newer than the last one written are kept, so duplicates and
        // out-of-order times change nothing. currentTime starts at Long.MIN_VALUE so the first
        // time always passes. Example: inserting 100, 100, 90, 200 writes two cells.
        if (time > currentTime) {
            this.advance(1);
            currentTime = time;
            Cell cell = getCell(currentCell, wb);

            // Excel keeps no zone: the cell holds the wall-clock time of the report's zone.
            Calendar local = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
            local.setTimeInMillis(time);
            cell.setCellValue(local);
            cell.setCellStyle(style);
        }
    }

    /**
     * @return the series
     */
    public ExcelReportTimeSeries getSeries() {
        return series;
    }
}
