/*
 * Ordered list of rows that PakBusUtility.onRecords fills through addRow, one per record; a list
 * passed to the constructor is used as is.
 */
package com.tallaren.mango.pakbus.dwr;

import java.util.ArrayList;
import java.util.List;

public class PakBusLoggerTableData {

    private List<PakBusLoggerRowData> rows;

    public PakBusLoggerTableData(){
        // Rows start empty.
        this.rows = new ArrayList<PakBusLoggerRowData>();
    }

    public PakBusLoggerTableData(List<PakBusLoggerRowData> rows) {
        this.rows = rows;
    }

    public List<PakBusLoggerRowData> getRows() {
        return rows;
    }

    public void setRows(List<PakBusLoggerRowData> rows) {
        this.rows = rows;
    }

    public void addRow(PakBusLoggerRowData row){
        this.rows.add(row);
    }
}
