/*
 * Jackson mix-in that reads CalendarEntry through CalendarEntryBuilder and names the concrete
 * class in a "javaType" property.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CalendarEntryBuilder.class)
@JsonTypeInfo(property = "javaType", use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, visible = true)
public class CalendarEntryMixin {
}
