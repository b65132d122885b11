/*
 * Keeps the errorClassAndCode property out of JSON by marking its getter ignored.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.error;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.serotonin.bacnet4j.type.error.ErrorClassAndCode;

public abstract class ErrorClassAndCodeMixin{

	@JsonIgnore
	public abstract ErrorClassAndCode getErrorClassAndCode();

}
