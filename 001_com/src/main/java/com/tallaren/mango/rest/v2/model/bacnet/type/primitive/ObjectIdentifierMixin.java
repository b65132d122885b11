/*
 * Creates an object identifier from "objectType" and "instanceNumber" properties, matched by name,
 * and tags it with its class name in "javaType".
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "javaType", visible = true)
public abstract class ObjectIdentifierMixin extends ObjectIdentifier {
	@JsonCreator
	public ObjectIdentifierMixin(@JsonProperty("objectType") ObjectType objectType, @JsonProperty("instanceNumber") int instanceNumber) {
		super(objectType, instanceNumber);
	}

}
