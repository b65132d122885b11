/*
 * Lets Jackson build an access threat level from a single integer "value" property passed straight
 * to the library constructor.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.constructed.AccessThreatLevel;

public class AccessThreatLevelMixin extends AccessThreatLevel {
	@JsonCreator
	public AccessThreatLevelMixin(@JsonProperty("value")int level) {
		super(level);
	}
}
