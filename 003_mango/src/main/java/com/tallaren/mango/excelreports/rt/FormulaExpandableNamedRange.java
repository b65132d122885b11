/*
 * Extends a named range that grows as values are added, stamping a formula into every cell it
 * grows into. The constructor scans from the current cell along the range's column or row for the
 * first cell holding a formula and keeps that text. expand then writes the same text, unchanged,
 * into each new current cell with the range's style. Equality and hashing use only the defined
 * name's text.
 */
package com.tallaren.mango.excelreports.rt;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

/**
 * 
 * Expandable named range that copies the first formula found in the range into each cell it expands into.
 *
 *
 */
public class FormulaExpandableNamedRange extends ExcelExpandableNamedRange{

    private String formula;
    
    public FormulaExpandableNamedRange(Workbook wb, AreaReference area, Name name) {
        super(wb, area, name);
        
        // Each cell is tested by calling getCellFormula, which throws IllegalStateException on a
        // non-formula cell. getCell creates missing cells, so the scan may add empty cells to the
        // sheet.
        Cell c = getCell(currentCell, wb);
        //Seek to cell with formula
        if(isColumn) {
            while(c.getRowIndex() <= area.getLastCell().getRow()) {
                try {
                    formula = c.getCellFormula();
                    break;
                } catch (IllegalStateException e) {
                    //Try again with next row
                    c = getCell(new CellReference(area.getFirstCell().getSheetName(),
                    c.getRowIndex()+1, 
                    c.getColumnIndex(), 
                    area.getFirstCell().isRowAbsolute(),
                    area.getFirstCell().isColAbsolute()), wb);
                }
            }
        }else {
            while(c.getColumnIndex() <= area.getLastCell().getCol()) {
                try {
                    formula = c.getCellFormula();
                    break;
                } catch (IllegalStateException e) {
                    //Try again with next column
                    c = getCell(new CellReference(area.getFirstCell().getSheetName(),
                    c.getRowIndex(), 
                    c.getColumnIndex()+1, 
                    area.getFirstCell().isRowAbsolute(),
                    area.getFirstCell().isColAbsolute()), wb);
                }
            }
        }
        
        // If no scanned cell holds a formula, construction fails and the range can't be built.
        if(this.formula == null)
            throw new IllegalStateException("Unable to find valid formula in range: " + name.getNameName());
    }


    @Override
    protected void expand(int advance) {
        // The formula is copied as text, so relative references are not shifted: A2*2 stays A2*2
        // in every new cell.
        super.expand(advance);
        // Get the current cell and insert the formula
        Cell c = getCell(currentCell, wb);
        if (c != null) {
            c.setCellType(Cell.CELL_TYPE_FORMULA);
            c.setCellFormula(this.formula);
            //TODO Expand Formulas?
            c.setCellStyle(style);
        }
    }
    @Override
    public int hashCode() {
        // Hash and equals both rest only on the name's text, so they stay consistent when ranges
        // are kept in sets.
        return new HashCodeBuilder(17, 31).append(name.getNameName()).toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FormulaExpandableNamedRange))
            return false;
        if (o == this)
            return true;
        FormulaExpandableNamedRange other = (FormulaExpandableNamedRange) o;
        if (name.getNameName().equals(other.name.getNameName()))
            return true;
        return false;
    }

}
