package com.serotonin.m2m2.i18n;

/** Stand-in core: an exception (checked or not) with a translatable message. */
public interface TranslatableExceptionI {
    TranslatableMessage getTranslatableMessage();
}
