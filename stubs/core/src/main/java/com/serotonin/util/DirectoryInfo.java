package com.serotonin.util;

/** Stand-in core: the number of files in a folder tree and their total size. */
public class DirectoryInfo {
    int count;
    long size;

    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }
}
