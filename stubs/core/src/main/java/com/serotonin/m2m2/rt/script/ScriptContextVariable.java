package com.serotonin.m2m2.rt.script;

import java.io.Serializable;

/** Stand-in core: a data point that a script sees under a variable name. */
public class ScriptContextVariable implements Serializable {
    private static final long serialVersionUID = 1L;
    private int dataPointId;
    private String variableName;
    private boolean contextUpdate;

    public ScriptContextVariable() {
    }

    public ScriptContextVariable(int dataPointId, String variableName, boolean contextUpdate) {
        this.dataPointId = dataPointId;
        this.variableName = variableName;
        this.contextUpdate = contextUpdate;
    }

    public int getDataPointId() {
        return dataPointId;
    }

    public void setDataPointId(int dataPointId) {
        this.dataPointId = dataPointId;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public boolean isContextUpdate() {
        return contextUpdate;
    }

    public void setContextUpdate(boolean contextUpdate) {
        this.contextUpdate = contextUpdate;
    }
}
