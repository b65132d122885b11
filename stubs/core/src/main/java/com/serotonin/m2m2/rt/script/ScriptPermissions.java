package com.serotonin.m2m2.rt.script;

import java.io.Serializable;
import java.util.Set;

/** Stand-in core: the permission groups a script runs with. */
public class ScriptPermissions implements Serializable {
    private static final long serialVersionUID = 1L;
    private String dataPointReadPermissions = "";
    private String dataPointSetPermissions = "";
    private String dataSourcePermissions = "";

    public ScriptPermissions() {
    }

    /** The same groups for reading and setting points and for data sources. */
    public ScriptPermissions(Set<String> groups) {
        String joined = groups == null ? "" : String.join(",", groups);
        dataPointReadPermissions = dataPointSetPermissions = dataSourcePermissions = joined;
    }

    public String getDataPointReadPermissions() {
        return dataPointReadPermissions;
    }

    public void setDataPointReadPermissions(String dataPointReadPermissions) {
        this.dataPointReadPermissions = dataPointReadPermissions;
    }

    public String getDataPointSetPermissions() {
        return dataPointSetPermissions;
    }

    public void setDataPointSetPermissions(String dataPointSetPermissions) {
        this.dataPointSetPermissions = dataPointSetPermissions;
    }

    public String getDataSourcePermissions() {
        return dataSourcePermissions;
    }

    public void setDataSourcePermissions(String dataSourcePermissions) {
        this.dataSourcePermissions = dataSourcePermissions;
    }
}
