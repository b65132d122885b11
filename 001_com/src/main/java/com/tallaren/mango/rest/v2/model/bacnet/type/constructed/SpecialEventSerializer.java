/*
 * Writes a special event's calendar choice, time values and priority as JSON fields, each through
 * the provider's configured serializers.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tallaren.mango.rest.v2.model.bacnet.AbstractJavaTypeSerializer;
import com.serotonin.bacnet4j.type.constructed.SpecialEvent;

import java.io.IOException;

public class SpecialEventSerializer extends AbstractJavaTypeSerializer<SpecialEvent> {

	@Override
	public void serialize(SpecialEvent value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// At most one of calendarEntry or calendarReference is written; if the event reports
		// neither, both are left out.
		if (value.isCalendarEntry()) {
			serializers.defaultSerializeField("calendarEntry", value.getCalendarEntry(), gen);
		} else if (value.isCalendarReference()) {
			serializers.defaultSerializeField("calendarReference", value.getCalendarReference(), gen);
		}
		// Only fields are written here, so the generator must already be inside an open object.
		serializers.defaultSerializeField("timeValues", value.getListOfTimeValues(), gen);
		serializers.defaultSerializeField("eventPriority", value.getEventPriority(), gen);
	}

}
