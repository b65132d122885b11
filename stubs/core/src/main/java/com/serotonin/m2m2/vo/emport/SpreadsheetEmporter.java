package com.serotonin.m2m2.vo.emport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stand-in core: writes sheets to an Excel workbook (Apache POI): a bold header row, then one row per exported
 * row, each cell typed as its column says.
 */
public class SpreadsheetEmporter {
    public enum FileType {
        XLS, XLSX
    }

    private final FileType fileType;
    private Workbook workbook;
    private OutputStream out;

    public SpreadsheetEmporter(FileType fileType) {
        this.fileType = fileType;
    }

    public void prepareExport(OutputStream out) {
        this.out = out;
        workbook = fileType == FileType.XLSX ? new XSSFWorkbook() : new HSSFWorkbook();
    }

    public void doExport(AbstractSheetEmporter[] emporters) {
        CellStyle headerStyle = workbook.createCellStyle();
        Font bold = workbook.createFont();
        bold.setBold(true);
        headerStyle.setFont(bold);
        for (AbstractSheetEmporter e : emporters) {
            e.sheet = workbook.createSheet(e.getSheetName());
            e.rowNum = 0;
            String[] headers = e.getHeaders();
            int[] widths = e.getColumnWidths();
            Row header = e.sheet.createRow(e.rowNum++);
            for (int i = 0; i < headers.length; i++) {
                Cell cell = header.createCell(i);
                cell.setCellValue(headers[i]);
                cell.setCellStyle(headerStyle);
                e.sheet.setColumnWidth(i, widths[i]);
            }
            AbstractSheetEmporter.CellType[] types = e.getColumnTypes();
            for (List<Object> values : e.exportRows()) {
                Row row = e.sheet.createRow(e.rowNum++);
                for (int i = 0; i < values.size(); i++) {
                    Object value = values.get(i);
                    if (value == null)
                        continue;
                    Cell cell = row.createCell(i);
                    if (types[i] == AbstractSheetEmporter.CellType.NUMERIC && value instanceof Number)
                        cell.setCellValue(((Number) value).doubleValue());
                    else
                        cell.setCellValue(value.toString());
                }
            }
        }
    }

    /** Writes the workbook to the stream given to prepareExport. */
    public void finishExport() throws IOException {
        workbook.write(out);
        out.flush();
        workbook.close();
    }
}
