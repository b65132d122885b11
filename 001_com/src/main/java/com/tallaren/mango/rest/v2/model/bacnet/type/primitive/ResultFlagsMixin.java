/*
 * Creates a bacnet4j ResultFlags from firstItem, lastItem and moreItems JSON booleans.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.constructed.ResultFlags;

public class ResultFlagsMixin extends ResultFlags{

	@JsonCreator
	public ResultFlagsMixin(@JsonProperty("firstItem") boolean firstItem,
			@JsonProperty("lastItem") boolean lastItem, @JsonProperty("moreItems") boolean moreItems) {
		super(firstItem, lastItem, moreItems);
	}
	
	/**
	 * Hidden from Jackson and returning null, so the raw boolean array is not written alongside
	 * the named flags.
	 */
	@JsonIgnore
	@Override
	public boolean[] getValue() {
		return null;
	}
}
