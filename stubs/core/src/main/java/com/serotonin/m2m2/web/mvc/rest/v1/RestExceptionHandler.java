package com.serotonin.m2m2.web.mvc.rest.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

import com.serotonin.json.JsonException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.LicenseViolatedException;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.tallaren.mango.util.exception.NotFoundException;
import com.tallaren.mango.util.exception.TranslatableRuntimeException;
import com.tallaren.mango.rest.v2.exception.GenericRestException;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;

/**
 * Stand-in core: the REST answers to a missing permission or licence, an unknown item and to requests that can't be
 * carried out.
 */
@ControllerAdvice
public class RestExceptionHandler {
    @ExceptionHandler(PermissionException.class)
    public ResponseEntity<Map<String, String>> permission(PermissionException e) {
        return answer(HttpStatus.FORBIDDEN, e.getTranslatableMessage().translate(Common.getTranslations()));
    }

    @ExceptionHandler({ IllegalArgumentException.class, IllegalStateException.class,
            HttpMessageNotReadableException.class, JsonException.class })
    public ResponseEntity<Map<String, String>> badRequest(Exception e) {
        return answer(HttpStatus.BAD_REQUEST, e.getMessage());
    }

    @ExceptionHandler({ AccessDeniedException.class, LicenseViolatedException.class })
    public ResponseEntity<Map<String, String>> forbidden(Exception e) {
        return answer(HttpStatus.FORBIDDEN, e.getMessage());
    }

    @ExceptionHandler(NotFoundException.class)
    public ResponseEntity<Map<String, String>> notFound(NotFoundException e) {
        return answer(HttpStatus.NOT_FOUND, e.getMessage());
    }

    /** A v2 REST error: its status and message, with the messages of a failed validation. */
    @ExceptionHandler(GenericRestException.class)
    public ResponseEntity<Map<String, Object>> rest(GenericRestException e) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", e.getTranslatableMessage().translate(Common.getTranslations()));
        if (e instanceof ValidationFailedRestException) {
            List<Map<String, String>> messages = new ArrayList<>();
            for (ProcessMessage m : ((ValidationFailedRestException) e).getResult().getMessages()) {
                Map<String, String> message = new LinkedHashMap<>();
                message.put("property", m.getContextKey());
                message.put("message", (m.getContextKey() == null ? m.getGenericMessage() : m.getContextualMessage())
                        .translate(Common.getTranslations()));
                messages.add(message);
            }
            body.put("validationMessages", messages);
        }
        return ResponseEntity.status(e.getStatus()).body(body);
    }

    /** Any other failure, with its (translated) message and its cause. */
    @ExceptionHandler({ TranslatableRuntimeException.class, RuntimeException.class })
    public ResponseEntity<Map<String, String>> failure(RuntimeException e) {
        return answer(HttpStatus.INTERNAL_SERVER_ERROR,
                e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause().getMessage()));
    }

    public static ResponseEntity<Map<String, String>> answer(HttpStatus status, String message) {
        return ResponseEntity.status(status).body(Collections.singletonMap("message", message));
    }
}
