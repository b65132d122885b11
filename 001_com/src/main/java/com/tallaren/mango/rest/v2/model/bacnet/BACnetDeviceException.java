/*
 * REST exception for failed BACnet device operations. Both constructors give HTTP 500: one wraps
 * an underlying cause, the other carries a translatable message with the generic 500 error code.
 */
package com.tallaren.mango.rest.v2.model.bacnet;

import com.tallaren.mango.rest.v2.exception.AbstractRestV2Exception;
import com.tallaren.mango.rest.v2.exception.MangoRestErrorCode;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import org.springframework.http.HttpStatus;

public class BACnetDeviceException  extends AbstractRestV2Exception {
    private static final long serialVersionUID = 1L;

    public BACnetDeviceException(Throwable cause) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, cause);
    }

    public BACnetDeviceException(TranslatableMessage message) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, MangoRestErrorCode.GENERIC_500, message);
    }
}
