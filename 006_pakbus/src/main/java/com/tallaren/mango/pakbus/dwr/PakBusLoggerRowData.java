/*
 * Holds one table row for the utility's results: the logger record number plus that record's
 * column values, which PakBusUtility.onRecords supplies sorted by column number.
 */
package com.tallaren.mango.pakbus.dwr;

import java.util.ArrayList;
import java.util.List;

public class PakBusLoggerRowData {

    private long recordNo;
    private List<PakBusLoggerColumnData> columns;

    /**
     * The no-argument constructor starts with an empty, mutable column list.
     */
    public PakBusLoggerRowData(){
        this.columns = new ArrayList<PakBusLoggerColumnData>();
    }

    public PakBusLoggerRowData(long recordNo, List<PakBusLoggerColumnData> columns) {
        this.recordNo = recordNo;
        this.columns = columns;
    }

    public long getRecordNo() {
        return recordNo;
    }

    public void setRecordNo(long recordNo) {
        this.recordNo = recordNo;
    }

    public List<PakBusLoggerColumnData> getColumns() {
        return columns;
    }

    public void setColumns(List<PakBusLoggerColumnData> columns) {
        this.columns = columns;
    }
}
