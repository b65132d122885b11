/*
 * Hides the getValue boolean array from Jackson via @JsonIgnore.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ServicesSupportedMixin {

	
	@JsonIgnore
	public boolean[] getValue() {
		return null;
	}
}
