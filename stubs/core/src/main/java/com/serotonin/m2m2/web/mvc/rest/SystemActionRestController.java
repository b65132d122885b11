package com.serotonin.m2m2.web.mvc.rest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import com.fasterxml.jackson.databind.JsonNode;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.SystemActionDefinition;
import com.serotonin.m2m2.util.timeout.SystemActionTask;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.tallaren.mango.rest.v2.exception.GenericRestException;
import com.tallaren.mango.rest.v2.model.RestValidationResult;
import com.tallaren.mango.util.exception.NotFoundException;

/**
 * Stand-in core: starts the modules' system actions on the timer (POST /v2/actions/trigger/{key}, for holders of the
 * action's permission) and tells their state and results (GET /v2/actions/status/{id}).
 */
@RestController
public class SystemActionRestController {
    private static final Map<String, SystemActionTask> TASKS = new ConcurrentHashMap<>();

    @PostMapping("/v2/actions/trigger/{key}")
    public Map<String, Object> trigger(@PathVariable String key, @RequestBody(required = false) JsonNode input) {
        SystemActionDefinition def = ModuleRegistry.getDefinitions(SystemActionDefinition.class).stream()
                .filter(d -> d.getKey().equals(key)).findFirst().orElseThrow(NotFoundException::new);
        User user = Common.getHttpUser();
        if (!Permissions.hasPermission(user, SystemSettingsDao.instance.getValue(def.getPermissionType())))
            throw new PermissionException(new TranslatableMessage("permission.exception.doesNotHaveRequiredPermission",
                    user.getUsername()), user);
        RestValidationResult validation = def.validate(input);
        if (!validation.isEmpty())
            throw new GenericRestException(HttpStatus.UNPROCESSABLE_ENTITY,
                    new TranslatableMessage("common.default", validation.getMessages().get(0)[1]));
        SystemActionTask task = def.getTaskImpl(input);
        String id = UUID.randomUUID().toString();
        TASKS.put(id, task);
        Common.timer.schedule(task);
        return status(id);
    }

    @GetMapping("/v2/actions/status/{id}")
    public Map<String, Object> status(@PathVariable String id) {
        SystemActionTask task = TASKS.get(id);
        if (task == null)
            throw new NotFoundException();
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("id", id);
        status.put("finished", task.isFinished());
        status.put("results", task.getResults());
        return status;
    }
}
