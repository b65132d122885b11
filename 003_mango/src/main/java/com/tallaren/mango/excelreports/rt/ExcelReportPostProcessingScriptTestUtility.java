/*
 * Dry-run version of the post-processing script utility, used for testing scripts. Every cell
 * setter and every named-range writer is overridden. The overrides make only the checks the real
 * utility makes (that the sheet exists, or that the range was opened) and write no cell. Reads and
 * openNamedRange are inherited unchanged, so a script under test can open ranges and read cells as
 * it would in a real run.
 */
package com.tallaren.mango.excelreports.rt;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Post processing script utility for testing scripts, only validates
 *  the arguments and never modifies the workbook
 */
public class ExcelReportPostProcessingScriptTestUtility extends ExcelReportPostProcessingScriptUtility {

	public ExcelReportPostProcessingScriptTestUtility(Workbook wb, SpreadsheetVersion version) {
		super(wb, version);
	}

	@Override
	public void setString(int sheet, int column, int row, String value) {
		// POI's getSheetAt throws for an out-of-range index before the null check is reached,
		// while the name overload relies on getSheet returning null.
		setString(this.wb.getSheetAt(sheet), column, row, value);
	}

	@Override
	public void setString(String sheet, int column, int row, String value) {
		setString(this.wb.getSheet(sheet), column, row, value);
	}

	@Override
	public void setString(Sheet sheet, int column, int row, String value) {
		// Only the sheet is checked; the column, row and value are ignored.
		if(sheet == null) {
			throw new RuntimeException("Specified sheet not found.");
		}
	}

	@Override
	public void setNumeric(int sheet, int column, int row, double value) {
		setNumeric(this.wb.getSheetAt(sheet), column, row, value);
	}

	@Override
	public void setNumeric(String sheet, int column, int row, double value) {
		setNumeric(this.wb.getSheet(sheet), column, row, value);
	}

	@Override
	public void setNumeric(Sheet sheet, int column, int row, double value) {
		// The same sheet-only check as setString, with the same message as the real utility.
		if(sheet == null) {
			throw new RuntimeException("Specified sheet not found.");
		}
	}

	@Override
	public void setDate(int sheet, int column, int row, long dt) {
		setDate(this.wb.getSheetAt(sheet), column, row, dt);
	}

	@Override
	public void setDate(String sheet, int column, int row, long dt) {
		setDate(this.wb.getSheet(sheet), column, row, dt);
	}

	@Override
	public void setDate(Sheet sheet, int column, int row, long dt) {
		// The timestamp is not converted to a Date here, so nothing about it is checked.
		if(sheet == null) {
			throw new RuntimeException("Specified sheet not found.");
		}
	}

	@Override
	public void writeStringToNamedRange(String namedRange, DataValue value) {
		// The DataValue is still converted to a string before the check, as the real utility does.
		writeStringToNamedRange(namedRange, value.getStringValue());
	}

	@Override
	public void writeStringToNamedRange(String namedRange, String value) {
		// Only check that the named range was opened
		if (!usedRanges.containsKey(namedRange)) {
			// The message matches the real utility, so a script that fails in a test shows the
			// same error text.
			throw new RuntimeException("Call openNamedRange before writing to it.");
		}
	}

	@Override
	public void writeNumericToNamedRange(String namedRange, DataValue value) {
		// The DataValue is still converted to a double before the open-range check.
		writeNumericToNamedRange(namedRange, value.getDoubleValue());
	}

	@Override
	public void writeNumericToNamedRange(String namedRange, double value) {
		// Only check that the named range was opened
		if (!usedRanges.containsKey(namedRange)) {
			throw new RuntimeException("Call openNamedRange before writing to it.");
		}
	}

}
