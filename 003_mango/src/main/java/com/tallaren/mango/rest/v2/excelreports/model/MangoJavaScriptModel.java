package com.tallaren.mango.rest.v2.excelreports.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.serotonin.m2m2.rt.script.ScriptContextVariable;
import com.serotonin.m2m2.rt.script.ScriptLog;
import com.serotonin.m2m2.rt.script.ScriptPermissions;

/**
 * A script to test, as posted: the script, its context points, the permissions it runs with and its log level
 * (TRACE, DEBUG, INFO, WARN, ERROR, FATAL or NONE).
 */
public class MangoJavaScriptModel {

    private static final String[] LOG_LEVELS = {"", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

    private boolean wrapInFunction;
    private String script;
    private List<ScriptContextVariable> context;
    private Set<String> permissions;
    private String logLevel = "INFO";
    private Integer resultDataTypeId;
    private Map<String, Object> additionalContext;

    public MangoJavaScript toVO() {
        MangoJavaScript vo = new MangoJavaScript();
        vo.setWrapInFunction(wrapInFunction);
        vo.setScript(script);
        vo.setContext(context);
        vo.setPermissions(new ScriptPermissions(permissions));
        int level = ScriptLog.NONE;
        for (int i = 1; i < LOG_LEVELS.length; i++)
            if (LOG_LEVELS[i].equalsIgnoreCase(logLevel))
                level = i;
        vo.setLogLevel(level);
        vo.setResultDataTypeId(resultDataTypeId);
        vo.setAdditionalContext(additionalContext);
        return vo;
    }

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

    public Set<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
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
