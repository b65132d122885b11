package com.serotonin.m2m2.web.mvc.rest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;

/**
 * Stand-in core: the system settings as the core's settings page reads and saves them. A save is checked by the
 * modules' definitions first: any message refuses the whole save (422, with the messages by setting).
 */
@RestController
@PreAuthorize("isAdmin()")
public class SystemSettingsRestController {
    @GetMapping("/v2/system-settings/{key:.+}")
    public Map<String, String> get(@PathVariable String key) {
        Map<String, String> result = new LinkedHashMap<>();
        result.put(key, SystemSettingsDao.instance.getValue(key));
        return result;
    }

    @PostMapping("/v2/system-settings")
    public ResponseEntity<Map<String, Object>> save(@RequestBody Map<String, Object> settings) {
        ProcessResult result = new ProcessResult();
        SystemSettingsDao.instance.validate(settings, result);
        if (result.getHasMessages())
            return new ResponseEntity<>(messages(result), HttpStatus.UNPROCESSABLE_ENTITY);
        SystemSettingsDao.instance.updateSettings(settings);
        return ResponseEntity.ok(settings);
    }

    /** The translated messages by setting key. */
    public static Map<String, Object> messages(ProcessResult result) {
        Map<String, Object> messages = new LinkedHashMap<>();
        for (ProcessMessage m : result.getMessages())
            messages.put(m.getContextKey() == null ? "" : m.getContextKey(), (m.getContextKey() == null
                    ? m.getGenericMessage() : m.getContextualMessage()).translate(Common.getTranslations()));
        return messages;
    }
}
