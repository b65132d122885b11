/*
 * Holds the settings for running a script as a mutable bean with no logic of its own: the source
 * text, whether to wrap it in a function, context variables, permissions, a log level, an optional
 * result data type and extra context entries. Each setter stores the reference it is given, so
 * later changes to a passed list or map show through the getters.
 */
package com.tallaren.mango.rest.v2.excelreports.model;

import com.serotonin.m2m2.rt.script.ScriptContextVariable;
import com.serotonin.m2m2.rt.script.ScriptPermissions;

import java.util.List;
import java.util.Map;

public class MangoJavaScript {

    private boolean wrapInFunction;
    private String script;
    private List<ScriptContextVariable> context;
    private ScriptPermissions permissions;
    private int logLevel;
    /**
     * Boxed so it can stay null when no result type is given, whereas logLevel is a primitive that
     * defaults to 0.
     */
    private Integer resultDataTypeId;
    private Map<String, Object> additionalContext;

    public boolean isWrapInFunction() {
        return wrapInFunction;
    }

    public void setWrapInFunction(boolean wrapInFunction) {
        this.wrapInFunction = wrapInFunction;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public List<ScriptContextVariable> getContext() {
        return context;
    }

    public void setContext(List<ScriptContextVariable> context) {
        this.context = context;
    }

    public ScriptPermissions getPermissions() {
        return permissions;
    }

    public void setPermissions(ScriptPermissions permissions) {
        this.permissions = permissions;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public Integer getResultDataTypeId() {
        return resultDataTypeId;
    }

    public void setResultDataTypeId(Integer resultDataTypeId) {
        this.resultDataTypeId = resultDataTypeId;
    }

    public Map<String, Object> getAdditionalContext() {
        return additionalContext;
    }

    public void setAdditionalContext(Map<String, Object> additionalContext) {
        this.additionalContext = additionalContext;
    }
}
