/*
 * Writes a CalendarEntry as the single field for its active choice. It uses the same names that
 * CalendarEntryBuilder reads, so this output can be read back into the same choice.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tallaren.mango.rest.v2.model.bacnet.AbstractJavaTypeSerializer;
import com.serotonin.bacnet4j.type.constructed.CalendarEntry;

import java.io.IOException;

public class CalendarEntrySerializer extends AbstractJavaTypeSerializer<CalendarEntry> {
    @Override
    public void serialize(CalendarEntry value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // This method writes no object start or end itself, and an entry that is none of the three
        // choices adds no field.
        if (value.isDate()) {
            gen.writeObjectField("date", value.getDate());
        } else if (value.isDateRange()) {
            gen.writeObjectField("dateRange", value.getDateRange());
        } else if (value.isWeekNDay()) {
            gen.writeObjectField("weekNDay", value.getWeekNDay());
        }
    }
}
