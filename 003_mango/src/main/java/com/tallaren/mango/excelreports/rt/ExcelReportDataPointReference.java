/*
 * Ties one data point to a named range and writes its values into the cell at the inherited
 * cursor. insert writes at the current position. insertNonNullDataValue first moves the cursor
 * forward by the gap between the caller's counter and the counter from its previous call. A null
 * value blanks the cell, and the stored style is applied again in every case.
 */
package com.tallaren.mango.excelreports.rt;

import com.tallaren.mango.excelreports.vo.PointRange;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.vo.DataPointVO;

import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

/**
 * Class for linking a data point to a range on the spreadsheet
 *
 */
public class ExcelReportDataPointReference extends ExcelReportReference {

	protected DataPointVO point;

	/**
	 * Counter from the previous insertNonNullDataValue call; it starts at 0, so the first call
	 * moves the cursor by the full counter.
	 */
	private int lastAdvance = 0;

	/**
	 * Constructor
	 * 
	 * @param wb
	 * @param point
	 * @param area
	 * @param range
	 * @throws Exception
	 */
	public ExcelReportDataPointReference(Workbook wb, DataPointVO point, AreaReference area, PointRange range,
			Set<? extends ExcelExpandableNamedRange> expandableRanges) throws Exception {
		super(wb, area, wb.getName(range.getNamedRange()), expandableRanges);
		this.point = point;
	}

	@Override
	public void advance(int advance) {
		if (first) {
			advance--;
			super.advance(1);
		}
		
        // A step of zero or less, such as the same counter passed twice, leaves the cursor where
        // it is.
        if(advance <=0)
            return;

		super.advance(advance);
	}

	/**
	 * Inserts value into cell
	 * 
	 * @param value
	 */
	public void insert(Object value) {
		Cell cell = getCell(currentCell, wb);
		if (value == null)
			cell.setCellType(Cell.CELL_TYPE_BLANK);
		else
			setCellValue(cell, value);
		cell.setCellStyle(style);
	}

	/**
	 * @param value
	 */
	public void insertNonNullDataValue(DataValue value, int rangeCounter) {
		// Example: after a call with counter 2, a call with counter 5 moves the cursor 3 steps and
		// records 5.
		advance(rangeCounter - this.lastAdvance);
		this.lastAdvance = rangeCounter;
		Cell cell = getCell(currentCell, wb);
		if (value != null)
			setCellValue(cell, value.getObjectValue());
		else
			cell.setCellType(Cell.CELL_TYPE_BLANK);
		cell.setCellStyle(style);
	}

	/**
	 * Getter
	 * 
	 * @return
	 */
	public DataPointVO getDataPoint() {
		return this.point;
	}

}
