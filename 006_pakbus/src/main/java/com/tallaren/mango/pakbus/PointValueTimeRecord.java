/*
 * Pairs a point value and its time with the logger column and record number it came from. This
 * lets values taken from table records be tracked back to their place in the table.
 */
package com.tallaren.mango.pakbus;

import com.serotonin.m2m2.rt.dataImage.PointValueTime;

public class PointValueTimeRecord {

	private PointValueTime pvt;
	private int columnNumber;
	private long recordNumber;

	/**
	 * Leaves pvt null and both numbers at zero until the setters are called.
	 */
	public PointValueTimeRecord() {

	}

	public PointValueTimeRecord(PointValueTime pvt, int columnNumber, int arrayIndex, long recordNumber) {
		this.pvt = pvt;
		this.columnNumber = columnNumber;
		this.recordNumber = recordNumber;
	}

	/**
	 * @return the pvt
	 */
	public PointValueTime getPvt() {
		return pvt;
	}

	/**
	 * @param pvt
	 *            the pvt to set
	 */
	public void setPvt(PointValueTime pvt) {
		this.pvt = pvt;
	}

	/**
	 * @return the columnNumber
	 */
	public int getColumnNumber() {
		return columnNumber;
	}

	/**
	 * @param columnNumber
	 *            the columnNumber to set
	 */
	public void setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
	}

	/**
	 * A long, which holds record numbers beyond the int range.
	 */
	public long getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(long recordNumber) {
		this.recordNumber = recordNumber;
	}

}
