package com.tallaren.mango.pakbus;

import com.campbellsci.pakbus.ColumnDef;
import com.serotonin.m2m2.DataTypes;

/**
 * Column description for DWR conversion. The no-argument constructor leaves every field at null or
 * 0.
 */
public class PakBusLoggerColumn {

	private String name;
	private int number;
	private int dataType;
	private int arrayLength;

	public PakBusLoggerColumn() {
	}

	public PakBusLoggerColumn(ColumnDef def) {
		name = def.name;
		number = def.column_no;
		dataType = convertDataType(def.data_type);
		// The count of values reported by the column definition, which covers array columns as
		// well as single values.
		arrayLength = def.get_values_count();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * @param number
	 *            the number to set
	 */
	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * @return the dataType
	 */
	public int getDataType() {
		return dataType;
	}

	/**
	 * @param dataType
	 *            the dataType to set
	 */
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return the arrayLength
	 */
	public int getArrayLength() {
		return arrayLength;
	}

	/**
	 * @param arrayLength
	 *            the arrayLength to set
	 */
	public void setArrayLength(int arrayLength) {
		this.arrayLength = arrayLength;
	}

	// Maps a PakBus field type code to a data type id.
	private int convertDataType(byte data_type) {
		switch (data_type) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 12:
		case 13:
		case 14:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			return DataTypes.MULTISTATE;
		case 10:
		case 17:
		case 27:
		case 28:
			return DataTypes.BINARY;
		case 11:
			return DataTypes.ALPHANUMERIC;
		default:
			return DataTypes.NUMERIC;
		}
	}
}
