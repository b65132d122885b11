/*
 * Creates an octet string from a "bytes" property (base64 text under Jackson's default byte[]
 * handling) and keeps the length getter out of JSON.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.primitive.OctetString;

public class OctetStringMixin extends OctetString{

	@JsonCreator
	public OctetStringMixin(@JsonProperty("bytes")byte[] value) {
		super(value);
	}

	@JsonIgnore
	public long getLength() {return 0;}

}
