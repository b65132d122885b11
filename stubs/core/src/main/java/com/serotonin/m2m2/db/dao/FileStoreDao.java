package com.serotonin.m2m2.db.dao;

import com.serotonin.m2m2.module.FileStoreDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;

/** Stand-in core: the file stores of the modules. */
public class FileStoreDao {
    private static final FileStoreDao INSTANCE = new FileStoreDao();

    public static FileStoreDao getInstance() {
        return INSTANCE;
    }

    /** The store of the name, or null. */
    public FileStoreDefinition getFileStoreDefinition(String storeName) {
        return ModuleRegistry.getFileStoreDefinition(storeName);
    }
}
