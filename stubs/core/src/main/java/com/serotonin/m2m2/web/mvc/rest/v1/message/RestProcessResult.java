package com.serotonin.m2m2.web.mvc.rest.v1.message;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;

/**
 * Stand-in core: the status, headers and messages of a v1 REST answer. A message of an error status sets the
 * answer's status; the messages go in the "errors" header.
 */
public class RestProcessResult<T> {
    private HttpStatus status;
    private final HttpHeaders headers = new HttpHeaders();
    private final List<RestMessage> messages = new ArrayList<>();

    public RestProcessResult(HttpStatus status) {
        this.status = status;
    }

    public boolean isOk() {
        return !status.isError();
    }

    public void addRestMessage(RestMessage message) {
        messages.add(message);
        if (message.getStatus().isError() || isOk())
            status = message.getStatus();
    }

    public void addRestMessage(HttpStatus status, TranslatableMessage message) {
        addRestMessage(new RestMessage(status, message));
    }

    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    public HttpStatus getStatus() {
        return status;
    }

    public ResponseEntity<T> createResponseEntity() {
        return createResponseEntity(null);
    }

    public ResponseEntity<T> createResponseEntity(T body) {
        HttpHeaders h = new HttpHeaders();
        h.putAll(headers);
        for (RestMessage m : messages)
            h.add("errors", m.getMessage().translate(Common.getTranslations()).replaceAll("[\\r\\n]", " "));
        return new ResponseEntity<>(body, h, status);
    }
}
