// Stand-in for the PakBus library's Record (called members only).
package com.campbellsci.pakbus;

import java.util.List;

public class Record {
    private final TableDef table;
    private final long recordNo;
    private final LoggerDate time;
    private final List<ValueBase> values;

    public Record(TableDef table, long recordNo, LoggerDate time, List<ValueBase> values) {
        this.table = table;
        this.recordNo = recordNo;
        this.time = time;
        this.values = values;
    }

    public TableDef get_table_def() {
        return table;
    }

    public ValueBase get_value(int i) {
        return values.get(i);
    }

    public List<ValueBase> get_values() {
        return values;
    }

    public long get_record_no() {
        return recordNo;
    }

    public LoggerDate get_time_stamp() {
        return time;
    }

    /** Index in get_values() of the named column's first value, or -1. */
    public int find_column_index(String name) {
        int i = 0;
        for (ColumnDef c : table.columns) {
            if (c.name.equals(name))
                return i;
            i += c.get_values_count();
        }
        return -1;
    }
}
