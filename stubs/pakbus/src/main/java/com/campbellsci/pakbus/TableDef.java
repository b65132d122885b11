// Stand-in for the PakBus library's TableDef (called members only).
package com.campbellsci.pakbus;

import java.util.List;

public class TableDef {
    public final String name;
    public final List<ColumnDef> columns;

    public TableDef(String name, List<ColumnDef> columns) {
        this.name = name;
        this.columns = columns;
    }
}
