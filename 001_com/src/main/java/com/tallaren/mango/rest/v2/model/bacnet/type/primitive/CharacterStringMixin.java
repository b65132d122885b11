/*
 * Tells Jackson how to write and rebuild a bacnet4j CharacterString, tagging the JSON with its
 * class name under "javaType".
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.primitive.CharacterString;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "javaType", visible = true)
public class CharacterStringMixin extends CharacterString {

	/**
	 * Jackson builds the object from the JSON "encoding" byte and "value" text, passing both
	 * unchanged to the CharacterString constructor.
	 */
	@JsonCreator
	public CharacterStringMixin(
			@JsonProperty("encoding") byte encoding,
			@JsonProperty("value") String value) {
		super(encoding, value);
	}
}
