package com.meldaro.scram_sasl.common;

/**
 * The SCRAM failure of the SCRAM client interface beside this package: the served library's
 * ScramException (com.bolyartech.scram_sasl), under the package the interface imports.
 */
public class ScramException extends com.bolyartech.scram_sasl.common.ScramException {
    private static final long serialVersionUID = 1L;

    public ScramException(String message) {
        super(message);
    }

    public ScramException(Throwable cause) {
        super(cause);
    }
}
