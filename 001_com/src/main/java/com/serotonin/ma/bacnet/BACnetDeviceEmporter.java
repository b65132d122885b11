/*
 * Writes discovered BACnet remote devices to a spreadsheet sheet through AbstractSheetEmporter.
 * That base class calls the overridden getters for the sheet name, headers, column types and
 * widths, and calls exportRows for the data. The header, type and width arrays are parallel, so
 * position i in each describes the same column. Import is not supported, since importRow ignores
 * every row.
 */
package com.serotonin.ma.bacnet;

import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.npdu.NetworkUtils;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.emport.AbstractSheetEmporter;
import com.serotonin.m2m2.vo.emport.SpreadsheetException;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class BACnetDeviceEmporter extends AbstractSheetEmporter {
    private final List<RemoteDevice> beans;

    public BACnetDeviceEmporter(List<RemoteDevice> beans) {
        this.beans = beans;
    }

    @Override
    protected String getSheetName() {
        return Common.translate("mod.bacnet.remoteDevice");
    }

    /**
     * Labels are translated once, when the instance is constructed, because field initializers run
     * as part of the constructor.
     */
    private final String[] headers = new String[] { Common.translate("mod.bacnet.deviceId"), Common.translate("mod.bacnet.deviceName"),
            Common.translate("mod.bacnet.remoteDeviceNetworkNumber"), Common.translate("mod.bacnet.remoteDeviceMac"), Common.translate("mod.bacnet.deviceDescription") };
    @Override
    protected String[] getHeaders() {
        return headers;
    }

    private final CellType[] columnTypes = new CellType[] { CellType.STRING, CellType.STRING, CellType.NUMERIC, CellType.STRING,
            CellType.STRING };

    @Override
    protected CellType[] getColumnTypes() {
        return columnTypes;
    }

    /**
     * Each width is a character count times 256, so the first column is 25 * 256 = 6400.
     */
    private final int[] columnWidths = new int[] { 25 * 256, 15 * 256, 30 * 256, 100 * 256, 30 * 256 };

    @Override
    protected int[] getColumnWidths() {
        return columnWidths;
    }

    /**
     * Builds one row per device, in the order of the list given to the constructor. The instance
     * number is turned into text and the MAC address into dotted form through NetworkUtils. The
     * description comes from BACnetDiscovery.
     */
    @Override
    protected List<List<Object>> exportRows() {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (RemoteDevice bean : beans) {
            List<Object> row = new ArrayList<Object>();
            row.add(Integer.toString(bean.getInstanceNumber()));
            row.add(bean.getName());
            row.add(bean.getAddress().getNetworkNumber().toString());
            row.add(NetworkUtils.toDottedString(bean.getAddress().getMacAddress()));
            row.add(BACnetDiscovery.getDeviceDescription(bean));
            rows.add(row);
        }
        return rows;
    }

    @Override
    protected void importRow(Row rowData) throws SpreadsheetException {
        // no op
    }

    
    /**
     * Writes one object's five values straight into the inherited sheet at the current rowNum. It
     * then advances rowNum so the next call writes on the row below.
     */
    public void exportRow(BACnetObjectBean vo) {

    	int cellNum = 0;

        Row row = sheet.createRow(rowNum++);
        Cell cell = row.createCell(cellNum++);
        cell.setCellValue(vo.getObjectTypeDescription());
        cell = row.createCell(cellNum++);
        cell.setCellValue(vo.getObjectTypeId());
        cell = row.createCell(cellNum++);
        cell.setCellValue(vo.getObjectName());
        cell = row.createCell(cellNum++);
        cell.setCellValue(vo.getDescription());
        cell = row.createCell(cellNum++);
        cell.setCellValue(vo.getPresentValue());
    }
}
