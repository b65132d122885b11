package com.serotonin.m2m2.web.mvc.rest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import com.serotonin.m2m2.LicenseViolatedException;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.tallaren.mango.util.exception.NotFoundException;

/** Stand-in core: REST errors as a status with the (translated) message and its cause. */
@RestControllerAdvice
public class RestExceptionHandler {
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Map<String, String>> handle(Exception e) {
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        if (e instanceof NotFoundException)
            status = HttpStatus.NOT_FOUND;
        else if (e instanceof AccessDeniedException || e instanceof PermissionException)
            status = HttpStatus.FORBIDDEN;
        else if (e instanceof LicenseViolatedException || e instanceof IllegalStateException)
            status = HttpStatus.CONFLICT;
        Map<String, String> body = new LinkedHashMap<>();
        body.put("message", e.getMessage());
        if (e.getCause() != null && e.getCause() != e)
            body.put("cause", String.valueOf(e.getCause().getMessage()));
        return new ResponseEntity<>(body, status);
    }
}
