package com.serotonin.m2m2.module;

import java.io.File;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;

/** Stand-in core: a named store of files, kept in the folder filestore/<name> of the home folder. */
abstract public class FileStoreDefinition extends ModuleElementDefinition {
    abstract public String getStoreName();

    /** The permission type (a system setting holding the groups) that may read the store. */
    abstract protected String getReadPermissionTypeName();

    abstract protected String getWritePermissionTypeName();

    public File getRoot() {
        File root = new File(new File(Common.MA_HOME, "filestore"), getStoreName());
        root.mkdirs();
        return root;
    }

    public boolean hasStoreReadPermission(User user) {
        return Permissions.hasPermission(user, SystemSettingsDao.instance.getValue(getReadPermissionTypeName()));
    }

    public boolean hasStoreWritePermission(User user) {
        return Permissions.hasPermission(user, SystemSettingsDao.instance.getValue(getWritePermissionTypeName()));
    }
}
