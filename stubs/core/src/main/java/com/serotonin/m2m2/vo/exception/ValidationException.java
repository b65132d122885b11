package com.serotonin.m2m2.vo.exception;

import com.serotonin.m2m2.i18n.ProcessResult;

/** Stand-in core: a VO failed its validation. */
public class ValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ProcessResult validationResult;

    public ValidationException(ProcessResult validationResult) {
        super("Validation failed: " + validationResult);
        this.validationResult = validationResult;
    }

    public ProcessResult getValidationResult() {
        return validationResult;
    }
}
