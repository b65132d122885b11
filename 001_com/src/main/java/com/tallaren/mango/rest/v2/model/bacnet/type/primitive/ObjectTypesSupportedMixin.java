/*
 * Routes ObjectTypesSupported deserialization through ObjectTypesSupportedBuilder.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = ObjectTypesSupportedBuilder.class)
public class ObjectTypesSupportedMixin {

}
