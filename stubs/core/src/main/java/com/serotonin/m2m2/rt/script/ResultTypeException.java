package com.serotonin.m2m2.rt.script;

import com.serotonin.m2m2.i18n.TranslatableException;
import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: a script's value does not fit the data type. */
public class ResultTypeException extends TranslatableException {
    private static final long serialVersionUID = 1L;

    public ResultTypeException(TranslatableMessage message) {
        super(message);
    }
}
