package com.serotonin.m2m2.web.mvc.rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.servlet.HandlerMapping;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.exception.ValidationException;
import net.jazdw.rql.parser.RQLParserException;
import com.tallaren.mango.rest.v2.exception.GenericRestException;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;

/**
 * Stand-in core: the JSON answer of the v2 REST errors and of failed validations, before the v1 handler (which
 * answers the others): {"message": text} with the error's status, "validationMessages" [{"property", "message"}]
 * for a failed validation (422) and "cause" for an error with a cause.
 */
@RestControllerAdvice
@Component("coreRestExceptionHandler")
@Order(Ordered.HIGHEST_PRECEDENCE)
public class RestExceptionHandler {
    @ExceptionHandler({ GenericRestException.class, ValidationException.class, RQLParserException.class,
            MultipartException.class })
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
        } else {
            status = HttpStatus.BAD_REQUEST;
            message = new TranslatableMessage("common.default", e.getMessage());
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
