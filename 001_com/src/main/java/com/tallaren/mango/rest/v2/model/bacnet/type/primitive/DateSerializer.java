/*
 * Writes a Date's fields into an already open JSON object, spelling a year of 255 as "UNSPECIFIED"
 * so DateBuilder reads it back as 255.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tallaren.mango.rest.v2.model.bacnet.AbstractJavaTypeSerializer;
import com.serotonin.bacnet4j.type.primitive.Date;

import java.io.IOException;

public class DateSerializer extends AbstractJavaTypeSerializer<Date>{

	public DateSerializer() {
		super();
	}

	@Override
	public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {

		if(value.getYear() == 255) {
			gen.writeStringField("year", "UNSPECIFIED");
		}else {
			gen.writeNumberField("year", value.getCenturyYear());
		}

		// month and dayOfWeek are written as enum constant names, while day is always numeric,
		// including 255.
		gen.writeStringField("month", value.getMonth().name());
		gen.writeNumberField("day", value.getDay());
		gen.writeStringField("dayOfWeek", value.getDayOfWeek().name());
		gen.writeBooleanField("specific", value.isSpecific());
		gen.writeBooleanField("lastDayOfMonth", value.isLastDayOfMonth());
	}

}
