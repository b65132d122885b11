package com.tallaren.mango.cloudConnect;

import com.serotonin.m2m2.module.AngularJSModuleDefinition;

/**
 * Adds the provided angular JS Module to the angularJS injector
 * 
 */
public class CloudConnectAnguarJSModule extends AngularJSModuleDefinition {

	@Override
	public String getJavaScriptFilename() {
		// Path of the script that registers the angular module with the injector.
		return "/angular/cloudConnect.js";
	}
}
