package com.tallaren.mango.excelreports.rt;

import com.tallaren.mango.util.script.ScriptUtility;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

/**
 * Post processing script utility,
 *  used as an exposed object inside
 *  the script runner post processing environment
 *
 */
public class ExcelReportPostProcessingScriptUtility extends ScriptUtility {

	/**
	 * Name under which this utility is exposed to post processing scripts.
	 */
	public final static String CONTEXT_KEY = "ExcelReportUtility";

	protected final Workbook wb;
	protected final SpreadsheetVersion version;
	/**
	 * Ranges opened by scripts, keyed by range name. A later openNamedRange for the same name
	 * replaces the earlier entry.
	 */
	protected final Map<String, ExcelExpandableNamedRange> usedRanges;

	public ExcelReportPostProcessingScriptUtility(Workbook wb, SpreadsheetVersion version) {
		this.wb = wb;
		this.version = version;
		this.usedRanges = new HashMap<>();
	}

	/**
	 * @return the workbook
	 */
	public Workbook getWorkbook() {
		return wb;
	}

	/**
	 * @return version
	 */
	public SpreadsheetVersion getVersion() {
		return version;
	}

	/**
	 * @return usedRanges
	 */
	public Map<String, ExcelExpandableNamedRange> getUsedRanges() {
		// Returns the live map, so changes made through it affect later writes.
		return usedRanges;
	}


	/* Cell content methods */

	/**
	 * Gets a string based on the coordinates.
	 *
	 * @param sheet
	 * @param column
	 * @param row
	 * @return the cell text, or null if the cell does not exist
	 */
	public String getString(int sheet, int column, int row) {
		// Sheet index, row and column are zero-based, following the POI getters used below.
		return getString(this.wb.getSheetAt(sheet), column, row);
	}

	/**
	 * Gets a string based on the coordinates.
	 *
	 * @param sheet
	 * @param column
	 * @param row
	 * @return the cell text, or null if the cell does not exist
	 */
	public String getString(String sheet, int column, int row) {
		return getString(this.wb.getSheet(sheet), column, row);
	}

	private String getString(Sheet sheet, int column, int row) {
		// A missing sheet is an error, but a missing row or cell just yields null.
		if(sheet == null) {
			throw new RuntimeException("Specified sheet not found.");
		}

		Row r = sheet.getRow(row);
		if(r == null) {
			return null;
		}

		Cell c = r.getCell(column);
		if(c == null) {
			return null;
		}

		// A formula cell is read by the type of its cached result. Numeric cells go through
		// Double.toString, so 3 becomes "3.0"; booleans and errors give their text as Excel
		// shows it. Blank cells are read through getStringCellValue.
		switch(c.getCellTypeEnum() == CellType.FORMULA ? c.getCachedFormulaResultTypeEnum() : c.getCellTypeEnum()) {
			case STRING:
				return c.getStringCellValue();
			case NUMERIC:
				return Double.toString(c.getNumericCellValue());
			case BOOLEAN:
				return c.getBooleanCellValue() ? "TRUE" : "FALSE";
			case ERROR:
				return FormulaError.forInt(c.getErrorCellValue()).getString();
			default:
				return c.getStringCellValue();
		}
	}

	/**
	 * Sets a string based on the coordinates.
	 *
	 * @param sheet
	 * @param column
	 * @param row
	 * @param value
	 */
	public void setString(int sheet, int column, int row, String value) {
		setString(this.wb.getSheetAt(sheet), column, row, value);
	}

	/**
	 * Sets a string based on the coordinates.
	 *
	 * @param sheet
	 * @param column
	 * @param row
	 * @param value
	 */
	public void setString(String sheet, int column, int row, String value) {
		setString(this.wb.getSheet(sheet), column, row, value);
	}

	/**
	 * Sets a string based on the coordinates.
	 *
	 * @param sheet
	 * @param column
	 * @param row
	 * @param value
	 */
	public void setString(Sheet sheet, int column, int row, String value) {
		if(sheet == null) {
			throw new RuntimeException("Specified sheet not found.");
		}

		// Rows and cells are created on demand, so writing to an empty position does not fail.
		Row r = sheet.getRow(row);
		if(r == null) {
			r = sheet.createRow(row);
		}

		Cell c = r.getCell(column);
		if(c == null) {
			c = r.createCell(column);
		}

		c.setCellValue(value);
	}

	/**
	 * Sets a number based on the coordinates.
	 *
	 * @param sheet
	 * @param column
	 * @param row
	 * @param value
	 */
	public void setNumeric(int sheet, int column, int row, double value) {
		setNumeric(this.wb.getSheetAt(sheet), column, row, value);
	}

	/**
	 * Sets a number based on the coordinates.
	 *
	 * @param sheet
	 * @param column
	 * @param row
	 * @param value
	 */
	public void setNumeric(String sheet, int column, int row, double value) {
		setNumeric(this.wb.getSheet(sheet), column, row, value);
	}

	/**
	 * Sets a number based on the coordinates.
	 *
	 * @param sheet
	 * @param column
	 * @param row
	 * @param value
	 */
	public void setNumeric(Sheet sheet, int column, int row, double value) {
		if(sheet == null) {
			throw new RuntimeException("Specified sheet not found.");
		}

		Row r = sheet.getRow(row);
		if(r == null) {
			r = sheet.createRow(row);
		}

		Cell c = r.getCell(column);
		if(c == null) {
			c = r.createCell(column);
		}

		c.setCellValue(value);
	}

	/**
	 * Sets a date based on the coordinates.
	 *
	 * @param sheet
	 * @param column
	 * @param row
	 * @param dt
	 */
	public void setDate(int sheet, int column, int row, long dt) {
		setDate(this.wb.getSheetAt(sheet), column, row, dt);
	}

	/**
	 * Sets a date based on the coordinates.
	 *
	 * @param sheet
	 * @param column
	 * @param row
	 * @param dt
	 */
	public void setDate(String sheet, int column, int row, long dt) {
		setDate(this.wb.getSheet(sheet), column, row, dt);
	}

	/**
	 * Sets a date based on the coordinates.
	 *
	 * @param sheet
	 * @param column
	 * @param row
	 * @param dt
	 */
	public void setDate(Sheet sheet, int column, int row, long dt) {
		if(sheet == null) {
			throw new RuntimeException("Specified sheet not found.");
		}

		Row r = sheet.getRow(row);
		if(r == null) {
			r = sheet.createRow(row);
		}

		Cell c = r.getCell(column);
		if(c == null) {
			c = r.createCell(column);
		}

		// dt is epoch milliseconds. The cell stores a date serial number and only displays as a
		// date if its style has a date format.
		c.setCellValue(new Date(dt));
	}


	/* Range Handling Methods */

	/**
	 * Open a named range in the workbook.
	 *
	 *  Multiple ranges can be open at a time, they will not automatically overlap or be related.
	 *
	 * @param namedRange
	 * @param append, set to true to append data after the existing range, false to replace
	 * @throws Exception
	 */
	public void openNamedRange(String namedRange, boolean append) throws Exception {
		AreaReference area = ExcelUtility.getAreaReference(namedRange, this.wb, this.version);
		Name name = this.wb.getName(namedRange);
		ExcelExpandableNamedRange r = new ExcelExpandableNamedRange(this.wb, area, name);

		// Append moves the write position past the range's last cell before any write. For example,
		// a column range A2:A6 expands by 6 - 2 + 1 = 5, so the first write lands in A7.
		if(append) {
			CellReference first = area.getFirstCell();
			CellReference last = area.getLastCell();
			if(r.isColumn) {
				r.expand(last.getRow() - first.getRow() + 1);
			}else {
				r.expand(last.getCol() - first.getCol() + 1);
			}
		}

		// Reopening a name discards the earlier range and its write position.
		this.usedRanges.put(namedRange, r);
	}

	/**
	 * Writes a string to the current cell of an opened named range and advances the range by one
	 */
	public void writeStringToNamedRange(String namedRange, DataValue value) {
		writeStringToNamedRange(namedRange, value.getStringValue());
	}

	/**
	 * Writes a string to the current cell of an opened named range and advances the range by one
	 */
	public void writeStringToNamedRange(String namedRange, String value) {
		// Write the value to the named range
		if (!usedRanges.containsKey(namedRange)) {
			throw new RuntimeException("Call openNamedRange before writing to it.");
		}
		// Values are written at the range's current cell. The range then expands by one, so the
		// next write lands in the following cell.
		ExcelExpandableNamedRange range = usedRanges.get(namedRange);

		range.setCurrentCellValue(value);

		range.expand(1);
	}

	/**
	 * Writes a number to the current cell of an opened named range and advances the range by one
	 */
	public void writeNumericToNamedRange(String namedRange, DataValue value) {
		writeNumericToNamedRange(namedRange, value.getDoubleValue());
	}

	/**
	 * Writes a number to the current cell of an opened named range and advances the range by one
	 */
	public void writeNumericToNamedRange(String namedRange, double value) {
		// Write the value to the named range
		if (!usedRanges.containsKey(namedRange)) {
			throw new RuntimeException("Call openNamedRange before writing to it.");
		}
		ExcelExpandableNamedRange range = usedRanges.get(namedRange);

		range.setCurrentCellValue(value);

		range.expand(1);
	}

	@Override
	public String toString() {
		// Text listing of the script-facing methods, shown when a script prints the utility.
		StringBuilder builder = new StringBuilder();
		builder.append("{ \n");
		builder.append("getWorkbook(): Workbook, \n");
		builder.append("getVersion(): SpreadsheetVersion, \n");
		builder.append("getUsedRanges(): Map<String, ExcelExpandableNamedRange>, \n");
		builder.append("getString(sheetNumber, column, row): String, \n");
		builder.append("getString(sheetName, column, row): String, \n");
		builder.append("setString(sheetNumber, column, row, value): void, \n");
		builder.append("setString(sheetName, column, row, value): void, \n");
		builder.append("setNumeric(sheetNumber, column, row, value): void, \n");
		builder.append("setNumeric(sheetName, column, row, value): void, \n");
		builder.append("openNamedRange(rangeName, boolean append): void, \n");
		builder.append("writeStringToNamedRange(rangeName, value)");
		builder.append("writeNumericToNamedRange(rangeName, value)");
		builder.append("}\n");
		return builder.toString();
	}

	@Override
	public String getContextKey() {
		return CONTEXT_KEY;
	}
}
