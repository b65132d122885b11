package com.serotonin.m2m2.module;

import com.fasterxml.jackson.databind.JsonNode;
import com.serotonin.m2m2.util.timeout.SystemActionTask;
import com.tallaren.mango.rest.v2.model.RestValidationResult;

/** Stand-in core: an action that users holding its permission may start (see /rest/v2/actions). */
abstract public class SystemActionDefinition extends ModuleElementDefinition {
    abstract public String getKey();

    abstract public SystemActionTask getTaskImpl(JsonNode input);

    /** The permission type (a system setting holding the groups) that may start the action. */
    abstract protected String getPermissionTypeName();

    abstract protected RestValidationResult validateImpl(JsonNode input);

    public String getPermissionType() {
        return getPermissionTypeName();
    }

    public RestValidationResult validate(JsonNode input) {
        return validateImpl(input);
    }
}
