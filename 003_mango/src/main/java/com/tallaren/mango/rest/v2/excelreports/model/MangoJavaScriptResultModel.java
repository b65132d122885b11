package com.tallaren.mango.rest.v2.excelreports.model;

import java.util.ArrayList;
import java.util.List;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.TranslatableMessage;

/**
 * The result of a script test: its errors, the actions it would have taken and what it wrote to its log.
 */
public class MangoJavaScriptResultModel {

    private final List<MangoJavaScriptError> errors = new ArrayList<>();
    private final List<MangoJavaScriptAction> actions = new ArrayList<>();
    private String scriptOutput;

    public void addError(MangoJavaScriptError error) {
        errors.add(error);
    }

    public void addAction(MangoJavaScriptAction action) {
        actions.add(action);
    }

    public List<MangoJavaScriptError> getErrors() {
        return errors;
    }

    public List<MangoJavaScriptAction> getActions() {
        return actions;
    }

    public String getScriptOutput() {
        return scriptOutput;
    }

    public void setScriptOutput(String scriptOutput) {
        this.scriptOutput = scriptOutput;
    }

    /** A point set the script would make, or why it would not. */
    public static class MangoJavaScriptAction {
        private final String message;
        private final ProcessMessage.Level level;

        public MangoJavaScriptAction(TranslatableMessage message) {
            this(message, ProcessMessage.Level.info);
        }

        public MangoJavaScriptAction(TranslatableMessage message, ProcessMessage.Level level) {
            this.message = message.translate(Common.getTranslations());
            this.level = level;
        }

        public String getMessage() {
            return message;
        }

        public ProcessMessage.Level getLevel() {
            return level;
        }
    }

    /** An error of the script, with its line and column where known. */
    public static class MangoJavaScriptError {
        private final String message;
        private final Integer lineNumber;
        private final Integer columnNumber;

        public MangoJavaScriptError(TranslatableMessage message) {
            this(message, null, null);
        }

        public MangoJavaScriptError(TranslatableMessage message, Integer lineNumber, Integer columnNumber) {
            this.message = message.translate(Common.getTranslations());
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
        }

        public String getMessage() {
            return message;
        }

        public Integer getLineNumber() {
            return lineNumber;
        }

        public Integer getColumnNumber() {
            return columnNumber;
        }
    }
}
