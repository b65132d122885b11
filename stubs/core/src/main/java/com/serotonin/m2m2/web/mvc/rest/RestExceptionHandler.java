package com.serotonin.m2m2.web.mvc.rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.HandlerMapping;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.LicenseViolatedException;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.exception.ValidationException;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.tallaren.mango.rest.v2.exception.GenericRestException;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;
import com.tallaren.mango.util.exception.NotFoundException;

/**
 * Stand-in core: the JSON answer of the REST errors: {"message": text} with the error's status, plus
 * "validationMessages" [{"property", "message"}] for a failed validation (422), "cause" for an error with a cause.
 */
@RestControllerAdvice
public class RestExceptionHandler {
    private static final Log LOG = LogFactory.getLog(RestExceptionHandler.class);

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Map<String, Object>> handle(Exception e, HttpServletRequest request) {
        request.removeAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE);
        HttpStatus status;
        TranslatableMessage message;
        ProcessResult validation = null;
        if (e instanceof ValidationFailedRestException) {
            status = HttpStatus.UNPROCESSABLE_ENTITY;
            message = ((GenericRestException) e).getTranslatableMessage();
            validation = ((ValidationFailedRestException) e).getResult();
        } else if (e instanceof ValidationException) {
            status = HttpStatus.UNPROCESSABLE_ENTITY;
            message = new TranslatableMessage("common.default", "Validation failed");
            validation = ((ValidationException) e).getValidationResult();
        } else if (e instanceof GenericRestException) {
            status = ((GenericRestException) e).getStatus();
            message = ((GenericRestException) e).getTranslatableMessage();
        } else if (e instanceof PermissionException) {
            status = HttpStatus.FORBIDDEN;
            message = ((PermissionException) e).getTranslatableMessage();
        } else if (e instanceof org.springframework.security.access.AccessDeniedException) {
            status = HttpStatus.FORBIDDEN;
            message = new TranslatableMessage("common.default", e.getMessage());
        } else if (e instanceof NotFoundException) {
            status = HttpStatus.NOT_FOUND;
            message = new TranslatableMessage("common.default", "Item does not exist");
        } else if (e instanceof IllegalArgumentException || e instanceof net.jazdw.rql.parser.RQLParserException
                || e instanceof org.springframework.web.bind.ServletRequestBindingException
                || e instanceof org.springframework.http.converter.HttpMessageNotReadableException
                || e instanceof org.springframework.web.multipart.MultipartException) {
            status = HttpStatus.BAD_REQUEST;
            message = new TranslatableMessage("common.default", e.getMessage());
        } else if (e instanceof LicenseViolatedException || e instanceof IllegalStateException) {
            status = HttpStatus.CONFLICT;
            message = new TranslatableMessage("common.default", e.getMessage());
        } else if (e instanceof org.springframework.web.HttpRequestMethodNotSupportedException) {
            status = HttpStatus.METHOD_NOT_ALLOWED;
            message = new TranslatableMessage("common.default", e.getMessage());
        } else {
            LOG.error("REST request failed: " + request.getRequestURI(), e);
            status = HttpStatus.INTERNAL_SERVER_ERROR;
            message = new TranslatableMessage("common.default", String.valueOf(e.getMessage()));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", message == null ? status.getReasonPhrase() : message.translate(Common.getTranslations()));
        if (e.getCause() != null && e.getCause() != e)
            body.put("cause", String.valueOf(e.getCause().getMessage()));
        if (validation != null) {
            List<Map<String, String>> messages = new ArrayList<>();
            for (ProcessMessage m : validation.getMessages()) {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("property", m.getContextKey());
                entry.put("message", (m.getContextKey() == null ? m.getGenericMessage() : m.getContextualMessage())
                        .translate(Common.getTranslations()));
                messages.add(entry);
            }
            body.put("validationMessages", messages);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new ResponseEntity<>(body, headers, status);
    }
}
