/*
 * Copies one directory entry from the PakBus library's FileInfo into plain fields with bean
 * accessors; the empty constructor and setters let the converter fill it from the other side.
 */
package com.tallaren.mango.pakbus;

import com.campbellsci.pakbus.FileInfo;

/**
 * One entry of a logger's file directory for DWR conversion.
 */
public class PakBusLoggerFileInfo {

	private String name;
	private long size;
	private long lastUpdate;
	private boolean runNow;

	public PakBusLoggerFileInfo() {
	}

	public PakBusLoggerFileInfo(FileInfo info) {
		name = info.get_file_name();
		size = info.get_file_size();
		// The library's time is turned into a calendar and then into epoch milliseconds.
		lastUpdate = info.get_last_update().to_calendar().getTimeInMillis();
		runNow = info.get_run_now();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public boolean isRunNow() {
		return runNow;
	}

	public void setRunNow(boolean runNow) {
		this.runNow = runNow;
	}
}
