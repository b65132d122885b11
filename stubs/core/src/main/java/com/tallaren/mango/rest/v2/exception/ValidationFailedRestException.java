package com.tallaren.mango.rest.v2.exception;

import org.springframework.http.HttpStatus;

import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: what a request asks for failed validation; answered 422 with the validation messages. */
public class ValidationFailedRestException extends GenericRestException {
    private static final long serialVersionUID = 1L;
    private final ProcessResult result;

    public ValidationFailedRestException(ProcessResult result) {
        super(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("common.default", "Validation failed"));
        this.result = result;
    }

    public ProcessResult getResult() {
        return result;
    }
}
