package com.serotonin.m2m2.vo.emport;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/** Stand-in core: one sheet of a spreadsheet export or import (see SpreadsheetEmporter). */
public abstract class AbstractSheetEmporter {
    public enum CellType {
        STRING, NUMERIC
    }

    protected Sheet sheet;
    protected int rowNum;

    protected abstract String getSheetName();

    protected abstract String[] getHeaders();

    protected abstract CellType[] getColumnTypes();

    /** In 1/256 of a character. */
    protected abstract int[] getColumnWidths();

    protected abstract List<List<Object>> exportRows();

    protected abstract void importRow(Row rowData) throws SpreadsheetException;
}
