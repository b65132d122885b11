package com.tallaren.mango.excelreports.rt;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

/**
 * Utility class for expanding named ranges in Excel Sheet
 *
 */
public class ExcelExpandableNamedRange extends ExcelUtility {

	/**
	 * The workbook the range is in
	 */
	protected Workbook wb;

	/**
	 * The name of the range
	 */
	protected Name name;
	/**
	 * The Area reference
	 */
	protected AreaReference area;
	/**
	 * Is this range a column or a row
	 */
	protected boolean isColumn;
	/**
	 * Style info, used to set consistent styles when inserting cells
	 */
	protected CellStyle style;

	protected CellReference currentCell;

	protected int total;

	/**
	 * Constructor
	 * 
	 * @param wb
	 *            The Excel file
	 * @param area
	 *            The area of the range
	 * @param name
	 *            The name of the range
	 */
	public ExcelExpandableNamedRange(Workbook wb, AreaReference area, Name name) {
		this.wb = wb;
		this.area = area;
		this.name = name;

		// With a null area, style and currentCell stay null and isColumn is false, so expand and
		// setCurrentCellValue would fail.
		if (this.area != null) {
			this.style = this.getCell(this.area.getFirstCell(), wb).getCellStyle();
			this.currentCell = this.area.getFirstCell();

			// A range whose first and last cells share a column, including a single cell, grows
			// downward. Any other shape grows rightward.
			if (this.area.getFirstCell().getCol() != this.area.getLastCell().getCol())
				isColumn = false;
			else
				isColumn = true;
		}
		this.total = 0;
	}

	/**
	 * Move across the range on the spreadsheet
	 * 
	 * @param advance
	 *            Amount to advance across range
	 */
	protected void expand(int advance) {
		// Counts every step taken, alongside oneInsert.
		total += advance;

		// If column then advance rows, otherwise advance columns
		if (isColumn) {
			currentCell = new CellReference(area.getFirstCell().getSheetName(), currentCell.getRow() + advance,
					currentCell.getCol(), area.getFirstCell().isRowAbsolute(), area.getFirstCell().isColAbsolute());
			// The name is redefined only once the cursor passes the last cell. For example, with
			// A1:A3, after writing and stepping three times the cursor is at A4 and the name
			// becomes A1:A4. The cell under the cursor is then included even though it has not
			// been written.
			if (currentCell.getRow() > area.getLastCell().getRow()) {
				area = new AreaReference(area.getFirstCell(), currentCell);
				String formula = area.formatAsString();
				name.setRefersToFormula(formula);
			}
		} else {
			currentCell = new CellReference(area.getFirstCell().getSheetName(), currentCell.getRow(),
					currentCell.getCol() + advance, area.getFirstCell().isRowAbsolute(),
					area.getFirstCell().isColAbsolute());
			if (currentCell.getCol() > area.getLastCell().getCol()) {
				area = new AreaReference(area.getFirstCell(), currentCell);
				String formula = area.formatAsString();
				name.setRefersToFormula(formula);
			}
		}
	}

	/**
	 * Updates the total insertions
	 */
	public void oneInsert() {
		total++;
	}

	/**
	 * Insert a value
	 * 
	 * @param value
	 */
	public void setCurrentCellValue(Object value) {
		Cell cell = getCell(currentCell, wb);
		setCellValue(cell, value);
		// Every written cell gets the style captured from the range's first cell.
		cell.setCellStyle(style);
	}

	/**
	 * Does nothing by default
	 */
	public void finish() {
	}

	/**
	 * Debug
	 */
	@Override
	public String toString() {
		return this.name.getNameName() + " @ " + this.area.getFirstCell().formatAsString() + "-->"
				+ this.area.getLastCell().formatAsString();
	}
}
