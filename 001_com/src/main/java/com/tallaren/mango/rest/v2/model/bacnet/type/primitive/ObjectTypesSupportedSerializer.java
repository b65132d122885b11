/*
 * Writes the supported object types as a nested "values" object with one boolean field per bit,
 * keyed by ObjectType.nameForId of the bit's index.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tallaren.mango.rest.v2.model.bacnet.AbstractJavaTypeSerializer;
import com.serotonin.bacnet4j.type.constructed.ObjectTypesSupported;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;

import java.io.IOException;

public class ObjectTypesSupportedSerializer extends AbstractJavaTypeSerializer<ObjectTypesSupported>{

	public ObjectTypesSupportedSerializer() {
		super();
	}

	@Override
	public void serialize(ObjectTypesSupported value, JsonGenerator gen, SerializerProvider serializers) throws IOException {


		gen.writeObjectFieldStart("values");
		// Example: a three-bit value writes fields for ids 0, 1 and 2; the output reads back only
		// where forName accepts these names.
		for(int typeId = 0; typeId < value.getValue().length; typeId ++){
			gen.writeBooleanField(ObjectType.nameForId(typeId), value.getArrayValue(typeId));
		}
		gen.writeEndObject();
	}

}
