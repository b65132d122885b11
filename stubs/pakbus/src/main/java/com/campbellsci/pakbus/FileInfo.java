// Stand-in for the PakBus library's FileInfo: one entry of a logger's file directory.
package com.campbellsci.pakbus;

public class FileInfo {
    private final String name;
    private final long size;
    private final LoggerDate lastUpdate;
    private final boolean runNow;

    FileInfo(String name, long size, LoggerDate lastUpdate, boolean runNow) {
        this.name = name;
        this.size = size;
        this.lastUpdate = lastUpdate;
        this.runNow = runNow;
    }

    public String get_file_name() {
        return name;
    }

    public long get_file_size() {
        return size;
    }

    public LoggerDate get_last_update() {
        return lastUpdate;
    }

    /** True for the logger's current program. */
    public boolean get_run_now() {
        return runNow;
    }
}
