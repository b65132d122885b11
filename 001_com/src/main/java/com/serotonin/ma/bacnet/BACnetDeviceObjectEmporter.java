/*
 * Flattens stored discovery results into one spreadsheet sheet of device objects, with one row for
 * each object bean of each discovered device. AbstractSheetEmporter reads the sheet name, the ten
 * headers, the types and the widths from the overrides, and reads the rows from exportRows. The
 * arrays stay parallel by column. The device columns repeat on every row of that device. Rows
 * cannot be read back, because importRow does nothing.
 */
package com.serotonin.ma.bacnet;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.emport.AbstractSheetEmporter;
import com.serotonin.m2m2.vo.emport.SpreadsheetException;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class BACnetDeviceObjectEmporter extends AbstractSheetEmporter {
    private final List<BACnetDiscoveryData> data;

    public BACnetDeviceObjectEmporter(List<BACnetDiscoveryData> dataList) {
        this.data = dataList;
    }

    @Override
    protected String getSheetName() {
        return Common.translate("mod.bacnet.deviceObjects");
    }

    private final String[] headers = new String[] {Common.translate("mod.bacnet.deviceId"), Common.translate("mod.bacnet.remoteDeviceNetworkNumber"),
            Common.translate("mod.bacnet.remoteDeviceMac"), Common.translate("mod.bacnet.objectInstanceId"), Common.translate("mod.bacnet.objectType"),
            Common.translate("mod.bacnet.objectTypeNumber"), Common.translate("mod.bacnet.objectName"), 
            Common.translate("mod.bacnet.objectDescription"),Common.translate("mod.bacnet.presentValue"), Common.translate("mod.bacnet.units") };
    @Override
    protected String[] getHeaders() {
        return headers;
    }

    /**
     * The order must follow the header order. The first two columns are numeric because exportRows
     * adds the device instance number and network number as integers.
     */
    private final CellType[] columnTypes = new CellType[] {CellType.NUMERIC, CellType.NUMERIC, CellType.STRING, CellType.NUMERIC, CellType.STRING,
            CellType.NUMERIC, CellType.STRING, CellType.STRING, CellType.STRING,CellType.STRING};

    @Override
    protected CellType[] getColumnTypes() {
        return columnTypes;
    }

    private final int[] columnWidths = new int[] { 15 * 256, 15 * 256, 15 * 256, 20 * 256, 30 * 256, 10 * 256, 30 * 256, 30*256, 15 * 256, 30*256 };

    @Override
    protected int[] getColumnWidths() {
        return columnWidths;
    }

    @Override
    protected List<List<Object>> exportRows() {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        // Devices keep the order of the given list, but each device's objects come from a HashSet,
        // so their order is unspecified. A device with no beans adds no row; for example, two
        // devices with 3 and 0 objects give 3 rows.
        for(BACnetDiscoveryData data : this.data){
        	for (BACnetObjectBean bean : data.beans) {
        		List<Object> row = new ArrayList<Object>();
            	row.add(data.device.getInstanceNumber());
            	row.add(data.device.getAddress().getNetworkNumber().intValue());
            	row.add(data.device.getAddress().getMacAddress().getDescription());
            	row.add(bean.getInstanceNumber());
            	row.add(bean.getObjectTypeDescription());
            	row.add(bean.getObjectTypeId());           		        	
            	row.add(bean.getObjectName());
            	row.add(bean.getDescription());
            	row.add(bean.getPresentValue());
            	row.add(bean.getUnit());
            	
            	rows.add(row);
        	}
        }
        return rows;
    }

    @Override
    protected void importRow(Row rowData) throws SpreadsheetException {
        // no op
    }

    
    /**
     * Writes one object's five values directly into the inherited sheet at rowNum and advances
     * rowNum. It does not go through exportRows.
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
