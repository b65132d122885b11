/*
 * Turns a "values" map of object type names to flags into an ObjectTypesSupported, the reverse of
 * what ObjectTypesSupportedSerializer writes.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.constructed.ObjectTypesSupported;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;

import java.util.Map;

public class ObjectTypesSupportedBuilder {

	private Map<String,Boolean> values;

	@JsonCreator
	public ObjectTypesSupportedBuilder(@JsonProperty("values")Map<String, Boolean> values) {
		this.values = values;
	}

	public ObjectTypesSupported build(){
		ObjectTypesSupported types = new ObjectTypesSupported();
		// A null map yields a freshly constructed, unchanged instance.
		if(values == null) {
			return types;
		}
		for (String value : values.keySet()){
			ObjectType type = ObjectType.forName(value);
			// Names that ObjectType.forName does not recognize are skipped without error.
			if(type != null) {
				types.set(type, values.get(value));
			}
		}
		return types;
	}

}
