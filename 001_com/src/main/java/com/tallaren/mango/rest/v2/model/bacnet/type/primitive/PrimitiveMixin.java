/*
 * Tags primitives with their class name in a "javaType" property so the concrete class can be
 * chosen on read.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "javaType", visible = true)
public abstract class PrimitiveMixin {

}
