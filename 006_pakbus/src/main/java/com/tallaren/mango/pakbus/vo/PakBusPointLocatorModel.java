/*
 * Adapts a PakBusPointLocatorVO for the REST layer, exposing its fields as JSON properties and CSV
 * columns. Each getter and setter reads or writes the wrapped `data` object directly, so the model
 * keeps no state of its own. Data type and collector type travel as text codes and are turned into
 * ids through DataTypes.CODES and PakBusPointLocatorVO.TYPE_CODES. The order numbers 18 to 24 fix
 * the CSV column positions of these fields.
 */
package com.tallaren.mango.pakbus.vo;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.tallaren.mango.pakbus.PakBusPointLocatorModelDefinition;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.web.mvc.rest.v1.csv.CSVColumnGetter;
import com.serotonin.m2m2.web.mvc.rest.v1.csv.CSVColumnSetter;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataPoint.PointLocatorModel;

public class PakBusPointLocatorModel extends PointLocatorModel<PakBusPointLocatorVO>{

	/**
	 * Wraps a new VO, so a model built this way starts from the VO's defaults: realtime collector,
	 * string length 1 and array index 0.
	 */
	public PakBusPointLocatorModel() {
		super(new PakBusPointLocatorVO());
	}
	
	public PakBusPointLocatorModel(PakBusPointLocatorVO pl){
		super(pl);
	}
	
	/**
	 * Unknown codes are not rejected here; whatever id the lookup returns is stored, and the VO's
	 * validate later reports it through its DataTypes.CODES.isValidId check.
	 */
	@JsonSetter("dataType")
	public void setDataTypeId(String dataType) {
		data.setDataTypeId(DataTypes.CODES.getId(dataType));
	}
	
	@CSVColumnGetter(order = 18, header = "loggerAddress")
	@JsonGetter("loggerAddress")
	public short getLoggerAddress() {
		return data.getLoggerAddress();
	}
	@CSVColumnSetter(order = 18, header = "loggerAddress")
	@JsonSetter("loggerAddress")
	public void setLoggerAddress(short address) {
		data.setLoggerAddress(address);
	}

	@CSVColumnGetter(order = 19, header = "tableName")
	@JsonGetter("tableName")
	public String getTableName() {
		return data.getTableName();
	}
	@CSVColumnSetter(order = 19, header = "tableName")
	@JsonSetter("tableName")
	public void setTableName(String tableName) {
		data.setTableName(tableName);
	}
	
	@CSVColumnGetter(order = 20, header = "columnName")
	@JsonGetter("columnName")
	public String getColumnName() {
		return data.getColumnName();
	}
	@CSVColumnSetter(order = 20, header = "columnName")
	@JsonSetter("columnName")
	public void setColumnName(String columnName) {
		data.setColumnName(columnName);
	}
	
	@CSVColumnGetter(order = 21, header = "collectorType")
	@JsonGetter("collectorType")
	public String getCollectorType() {
		// Turns the stored id back into its export code, for example 2 gives "HISTORICAL".
		return PakBusPointLocatorVO.TYPE_CODES.getCode(data.getCollectorType());
	}
	@CSVColumnSetter(order = 21, header = "collectorType")
	@JsonSetter("collectorType")
	public void setCollectorType(String type) {
		// Unlike the VO's jsonRead, which throws on an unknown code, this stores the looked-up id
		// as it is and leaves the VO's validate to report it through TYPE_CODES.isValidId.
		data.setCollectorType(PakBusPointLocatorVO.TYPE_CODES.getId(type));
	}
	
	@CSVColumnGetter(order = 22, header = "historicalRecordStart")
	@JsonGetter("historicalRecordStart")
	public long getHistoricalRecordStart() {
		return data.getHistoricalRecordStart();
	}
	@CSVColumnSetter(order = 22, header = "historicalRecordStart")
	@JsonSetter("historicalRecordStart")
	public void setHistoricalRecordStart(long historicalRecordStart) {
		data.setHistoricalRecordStart(historicalRecordStart);
	}
	
	
	@CSVColumnGetter(order = 23, header = "stringLength")
	@JsonGetter("stringLength")
	public int getStringLength() {
		return data.getStringLength();
	}
	@CSVColumnSetter(order = 23, header = "stringLength")
	@JsonSetter("stringLength")
	public void setStringLength(int stringLength) {
		// The int is narrowed to short, so values above 32767 wrap: 40000 becomes -25536, which
		// validate then reports for an alphanumeric point because it is not greater than zero.
		data.setStringLength((short) stringLength);
	}
	
	@CSVColumnGetter(order = 24, header = "arrayIndex")
	@JsonGetter("arrayIndex")
	public int getArrayIndex() {
		return data.getArrayIndex();
	}
	@CSVColumnSetter(order = 24, header = "arrayIndex")
	@JsonSetter("arrayIndex")
	public void setArrayIndex(int index) {
		data.setArrayIndex(index);
	}
	

	@Override
	public String getTypeName() {
		// Ties this model to its definition's type name.
		return PakBusPointLocatorModelDefinition.TYPE_NAME;
	}
	
}
