package com.serotonin.m2m2.module;

import com.serotonin.json.JsonException;
import com.serotonin.json.type.JsonValue;
import com.serotonin.m2m2.web.dwr.emport.ImportContext;

/** Stand-in core: an element of the JSON configuration that a module imports and exports. */
abstract public class EmportDefinition extends ModuleElementDefinition {
    abstract public String getElementId();

    abstract public String getDescriptionKey();

    abstract public Object getExportData();

    abstract public void doImport(JsonValue jsonValue, ImportContext importContext) throws JsonException;
}
