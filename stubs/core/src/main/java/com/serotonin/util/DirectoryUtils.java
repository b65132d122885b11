package com.serotonin.util;

import java.io.File;

/** Stand-in core: folder helpers. */
public class DirectoryUtils {
    /** Counts the files under a folder (all levels) and adds up their sizes. */
    public static DirectoryInfo getSize(File directory) {
        DirectoryInfo info = new DirectoryInfo();
        add(directory, info);
        return info;
    }

    private static void add(File file, DirectoryInfo info) {
        File[] files = file.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                add(f, info);
            else {
                info.count++;
                info.size += f.length();
            }
        }
    }
}
