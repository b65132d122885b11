package com.serotonin.json;

/**
 * Stand-in core: the settings shared by the JSON readers and writers (Common.JSON_CONTEXT). Objects are
 * converted by their {@code @JsonProperty} fields and their own JsonSerializable code.
 */
public class JsonContext {
}
