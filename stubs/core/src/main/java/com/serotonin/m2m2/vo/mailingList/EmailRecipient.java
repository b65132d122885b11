package com.serotonin.m2m2.vo.mailingList;

import java.util.Set;

/** Stand-in core: who an email goes to: a mailing list, a user or an address. */
public abstract class EmailRecipient {
    public static final int TYPE_MAILING_LIST = 1;
    public static final int TYPE_USER = 2;
    public static final int TYPE_ADDRESS = 3;

    public abstract int getRecipientType();

    public int getReferenceId() {
        return 0;
    }

    public String getReferenceAddress() {
        return null;
    }

    /** Adds the addresses this recipient stands for. */
    public abstract void appendAddresses(Set<String> addresses);
}
