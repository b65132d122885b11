/*
 * Writes an Enumerated as a "value" string holding its symbolic name, found through the class's
 * nameForId(int) method by reflection. A class lacking that method logs a warning and falls back
 * to the decimal number, which EnumeratedBuilder reads back only for classes that also lack
 * forName.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tallaren.mango.rest.v2.model.bacnet.AbstractJavaTypeSerializer;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.bacnet4j.type.primitive.Enumerated;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnumeratedSerializer extends AbstractJavaTypeSerializer<Enumerated> {

	private static final Log LOG = LogFactory.getLog(EnumeratedSerializer.class);
	private final String NAME_FOR_ID = "nameForId";

	@Override
	public void serialize(Enumerated value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			try {

			Method getName = value.getClass().getMethod(NAME_FOR_ID, int.class);
			if(getName == null) {
				throw new ShouldNeverHappenException(value.getClass().getName() + " does not have " + NAME_FOR_ID + " method!");
			}else {
				// invoke passes value as the receiver, which Java ignores when nameForId is
				// static.
				gen.writeStringField("value", (String)getName.invoke(value, value.intValue()));
			}
		} catch (NoSuchMethodException e) {
			LOG.warn("No " + NAME_FOR_ID + " function in: " + value.getClass().getName());
			gen.writeStringField("value", String.valueOf(value.bigIntegerValue()));
		} catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// Reflection failures, including an exception thrown inside nameForId, surface as
			// ShouldNeverHappenException.
			throw new ShouldNeverHappenException(e.getMessage());
		}
	}

}
