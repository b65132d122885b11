package com.tallaren.mango.rest.v1.excelreports.model;

/**
 * One FreeMarker email template (.ftl file) that a report template may use as its email body.
 */
public class EmailTemplateModel {

	private final String name;

	public EmailTemplateModel(String name) {
		this.name = name;
	}

	/** The file name, e.g. "reportEmailBody.ftl". */
	public String getName() {
		return name;
	}
}
