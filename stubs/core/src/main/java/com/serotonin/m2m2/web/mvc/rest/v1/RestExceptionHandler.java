package com.serotonin.m2m2.web.mvc.rest.v1;

import java.util.Collections;
import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

import com.serotonin.json.JsonException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.permission.PermissionException;

/** Stand-in core: the REST answers to a missing permission and to requests that can't be carried out. */
@ControllerAdvice
@Component("v1RestExceptionHandler")
@Order(Ordered.HIGHEST_PRECEDENCE)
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

    public static ResponseEntity<Map<String, String>> answer(HttpStatus status, String message) {
        return ResponseEntity.status(status).body(Collections.singletonMap("message", message));
    }
}
