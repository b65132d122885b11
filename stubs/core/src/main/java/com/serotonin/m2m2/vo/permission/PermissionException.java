package com.serotonin.m2m2.vo.permission;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.User;

/** Stand-in core: a user lacks a permission. */
public class PermissionException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final TranslatableMessage translatableMessage;
    private final User user;

    public PermissionException(TranslatableMessage message, User user) {
        super(message.translate(Common.getTranslations()));
        this.translatableMessage = message;
        this.user = user;
    }

    public TranslatableMessage getTranslatableMessage() {
        return translatableMessage;
    }

    public User getUser() {
        return user;
    }
}
