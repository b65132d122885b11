/*
 * Registers the module's AngularJS script, served from the path getJavaScriptFilename returns.
 */
package com.tallaren.mango.haystack;

import com.serotonin.m2m2.module.AngularJSModuleDefinition;

public class HaystackAnguarJSModuleDefinition extends AngularJSModuleDefinition {

    @Override
    public String getJavaScriptFilename() {
        return "/haystackModule.js";
    }
    
}
