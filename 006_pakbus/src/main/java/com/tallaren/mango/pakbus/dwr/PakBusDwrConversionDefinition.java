/*
 * Lists the PakBus classes that DWR may convert between Java objects and the browser for the edit
 * page: the table, row and column data classes, and the logger configuration, table, column, file
 * info and program stats classes.
 */
package com.tallaren.mango.pakbus.dwr;

import com.tallaren.mango.pakbus.DataloggerConfiguration;
import com.tallaren.mango.pakbus.PakBusLoggerColumn;
import com.tallaren.mango.pakbus.PakBusLoggerFileInfo;
import com.tallaren.mango.pakbus.PakBusLoggerProgramStats;
import com.tallaren.mango.pakbus.PakBusLoggerTable;
import com.serotonin.m2m2.module.DwrConversionDefinition;

public class PakBusDwrConversionDefinition extends DwrConversionDefinition {

	@Override
	public void addConversions() {
		addConversion(PakBusLoggerTableData.class);
		addConversion(PakBusLoggerRowData.class);
		// The "values" property of column data is left out of the conversion, so it is never sent
		// to the page.
		addConversionWithExclusions(PakBusLoggerColumnData.class, "values");
		addConversion(DataloggerConfiguration.class);
		addConversion(PakBusLoggerTable.class);
		addConversion(PakBusLoggerColumn.class);
		addConversion(PakBusLoggerFileInfo.class);
		addConversion(PakBusLoggerProgramStats.class);
	}

}
