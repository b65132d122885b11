package com.serotonin.m2m2.module.license;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.Translations;

/** Stand-in core: something was refused because it would pass a licence limit. */
public class LicenseViolatedException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final TranslatableMessage translatableMessage;

    public LicenseViolatedException(TranslatableMessage message) {
        super(message.translate(Translations.getTranslations()));
        this.translatableMessage = message;
    }

    public TranslatableMessage getTranslatableMessage() {
        return translatableMessage;
    }
}
