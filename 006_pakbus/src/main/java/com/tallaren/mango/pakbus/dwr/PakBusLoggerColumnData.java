package com.tallaren.mango.pakbus.dwr;

import com.campbellsci.pakbus.ValueBase;
import com.tallaren.mango.pakbus.rt.DataloggerRT;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;

import java.util.Date;
import java.util.List;

/**
 * This class is a wrapper for the logger data as the logger stores data per field per record (in the logger this is true but 
 * the DataPointVO's store data by fieldValueTime) Thus with this data wrapper we can turn our multiple data points into multiple fields.
 * All getters and setters are required for this to work with DWR
 *
 */
public class PakBusLoggerColumnData {
	private String tableName;
	private int columnNumber; 
	private String columnName; 
	private DataValue[] values; 
	private long timestamp; //in ms
	private int dataTypeId; 
	private long recordNumber; 
	private List<ValueBase> data;

	public PakBusLoggerColumnData(){}
	
	public PakBusLoggerColumnData(String tableName, int columnNumber, int arraySize, String columnName, DataValue value, long timestamp, long recordNumber){
		this.tableName =tableName;
		this.columnNumber = columnNumber;
		this.columnName = columnName;
		this.values = new DataValue[arraySize];
		this.values[0] = value;
		this.dataTypeId = value.getDataType();
		this.timestamp=timestamp;
		this.recordNumber= recordNumber;
	}
	
	public PakBusLoggerColumnData(String tableName, int columnNumber, String columnName, List<ValueBase> data, long timestamp, long recordNumber){
		this.tableName =tableName;
		this.columnNumber = columnNumber;
		this.columnName = columnName;
		this.values = new DataValue[data.size()];
		this.data = data;
		for(int i =0; i < data.size(); i++){
			this.values[i] = DataloggerRT.guessDataValue(data.get(i));
		}

		if(this.values.length > 0)
			this.dataTypeId = this.values[0].getDataType();
		this.timestamp=timestamp;
		this.recordNumber= recordNumber;
	}
	
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Empty required for DWR iteration
	 * @param d
	 */
	public void setTimestamp(long d) {
	}
	
	public Date getDate(){
        return new Date(this.timestamp);
}

	/**
	 * Dummy setter for DWR
	 * @param d
	 */
	public void setDate(Date d) {
}

	public DataValue getValue(int index) {
		return values[index];
	}

	/**
	 * The logger's value at index as the given data type, as realtime values are coerced.
	 */
	public DataValue getValue(int index, int dataTypeId) {
		return DataloggerRT.coerceValueBase(data.get(index), dataTypeId);
	}

	
	public void setValue(DataValue value, int index) {
		this.values[index] = value;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public void setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
	}

	public int getColumnDataType() {
		return dataTypeId;
	}

	public void setColumnDataType(int type) {
		this.dataTypeId = type;
	}

	public long getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(long recordNumber) {
		this.recordNumber = recordNumber;
	}
	
	public DataValue[] getValues() {
		return values;
	}
	
	public void setValues(DataValue[] values) {
		this.values = values;
	}

	/**
	 * For DWR send just the objects.
	 * @return
	 */
	public Object[] getObjectValues() {
		Object[] values = new Object[this.values.length];
		for(int i=0; i < this.values.length; i++) {
			values[i] = this.values[i].getObjectValue();
		}
		return values;
	}
	
	/*
	 * Required to do nothing
	 */
	public void setObjectValues(Object[] values) {
		
	}
}
