package com.serotonin.m2m2;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: a licence limit was reached. */
public class LicenseViolatedException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final TranslatableMessage errorMessage;

    public LicenseViolatedException(TranslatableMessage errorMessage) {
        super(errorMessage.translate(Common.getTranslations()));
        this.errorMessage = errorMessage;
    }

    public TranslatableMessage getErrorMessage() {
        return errorMessage;
    }
}
