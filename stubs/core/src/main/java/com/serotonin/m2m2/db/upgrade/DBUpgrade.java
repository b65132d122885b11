package com.serotonin.m2m2.db.upgrade;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.serotonin.m2m2.Common;

/** Stand-in core: one step of a module's schema upgrade. */
abstract public class DBUpgrade {
    protected final Log LOG = LogFactory.getLog(getClass());

    abstract protected void upgrade() throws Exception;

    abstract protected String getNewSchemaVersion();

    /** Runs the statements given for this database's type. */
    protected void runScript(Map<String, String[]> scripts) {
        String[] script = scripts.get(Common.databaseProxy.getType().name());
        for (String statement : script)
            Common.databaseProxy.getJdbcTemplate().execute(statement.trim().replaceAll(";$", ""));
    }

    /** Runs the upgrade; returns the schema version it leaves. */
    public String run() throws Exception {
        upgrade();
        return getNewSchemaVersion();
    }
}
