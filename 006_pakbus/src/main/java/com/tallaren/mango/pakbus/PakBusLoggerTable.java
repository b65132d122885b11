/*
 * Copies a library TableDef into a name and a list of column wrappers with bean accessors.
 */
package com.tallaren.mango.pakbus;

import java.util.ArrayList;
import java.util.List;

import com.campbellsci.pakbus.ColumnDef;
import com.campbellsci.pakbus.TableDef;

/**
 * Table description for DWR conversion: the table name and its columns.
 */
public class PakBusLoggerTable {

	private String name;
	private List<PakBusLoggerColumn> columns;

	public PakBusLoggerTable() {
	}

	public PakBusLoggerTable(TableDef def) {
		name = def.name;
		// A new list each time, one PakBusLoggerColumn per column in the order of the definition.
		columns = new ArrayList<PakBusLoggerColumn>();
		for (ColumnDef column : def.columns)
			columns.add(new PakBusLoggerColumn(column));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<PakBusLoggerColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<PakBusLoggerColumn> columns) {
		this.columns = columns;
	}
}
