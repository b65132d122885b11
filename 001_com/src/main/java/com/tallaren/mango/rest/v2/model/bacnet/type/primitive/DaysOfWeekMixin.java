/*
 * Hides the raw boolean array getter so it is not serialized.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class DaysOfWeekMixin {

	@JsonIgnore
	public boolean[] getValue() {return null;}

}
